/*
 * Orders ESFile objects by modify time, newest first: the larger time compares as -1.
 * RecentFileAdapter sorts its items with it.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.Comparator;

class ModifyTimeComparator implements Comparator
{
	public int compareByModifyTime( ESFile pLeft, ESFile pRight )
	{
		if( pLeft.getModifyTime() > pRight.getModifyTime() )
			return -1;
		else if( pLeft.getModifyTime() < pRight.getModifyTime() ) return 1;
		return 0;
	}

	@Override
	public int compare( Object lhs, Object rhs )
	{
		return compareByModifyTime( (ESFile) lhs, (ESFile) rhs );
	}
}
