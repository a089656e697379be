package com.garsadex.vpn.client.phone.easyfile.data;

//Empty place holder
class EmptyPlaceholder {
}
