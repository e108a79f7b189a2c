package com.dorbevex.android.webview;

import com.dorbevex.android.internal.object.campaigns.Campaign;

/**
 * What shows a campaign in a web view: which campaign it is, and how to close it.
 */
public interface CurrentCampaignAdapter {

    Campaign.CampaignType getCampaignInAppType();

    String getCampaignIdentifier();

    /**
     * The implementation that shows the campaign decides what closing it does.
     */
    void onClose();

}
