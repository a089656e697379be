package com.garsadex.vpn.client.service.line;

/**
 * The end of a line selection: the gateway's "https://host[:port]", or a failure code (-1 no
 * usable address, -2 the gateway did not answer, -3 the host name is not known).
 */
public interface LineSelectListener
{
    void onSelectLineSuccess(String lineAddr);

    void onSelectLineFailed(int lineStat);
}
