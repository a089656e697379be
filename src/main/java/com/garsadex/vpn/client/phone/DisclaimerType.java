package com.garsadex.vpn.client.phone;

/**
 * The two agreement pages; index picks the page URL.
 */
enum DisclaimerType
{
    USER_AGREENMENT(0), PRIVACY_POLICY(1);

    final int index;

    DisclaimerType(int index)
    {
        this.index = index;
    }

    /** The page's title string. */
    static int titleOf(DisclaimerType type)
    {
        return type == PRIVACY_POLICY ? R.string.privacy_policy : R.string.user_agreenment;
    }
}
