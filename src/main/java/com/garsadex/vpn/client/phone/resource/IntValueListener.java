package com.garsadex.vpn.client.phone.resource;

// Callback that receives an int value
public interface IntValueListener
{
    /**
     * Receives the new current index.
     */
    public void onIndexChanged(int currentIndex);
}
