/*
 * Builds the campaign-list POST, whose body adds the SDK version, in-app API version, user id and
 * language to the shared identity fields, and the GET that fetches one template campaign's zip.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST asking for the campaigns of this app, user and language.
 */
class HTTPCampaign extends HTTPRequest {

    private static final Ln logger = new Ln(HTTPCampaign.class);

    HTTPCampaign(NorleNor.ApiMode apiMode, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJson()));
    }

    private static JSONObject getJson() {
        try {
            return identityBody()
                    .put("sdkVersion", Configuration.getSdkVersion())
                    .put("inAppApiVersion", Configuration.getInAppAPIVersion())
                    .put("userId", Configuration.getUserId())
                    .put("lang", Configuration.getLang());
        } catch (JSONException e) {
            // A JSON failure leaves an empty body; the request is still sent.
            logger.e("Cannot format campaigns JSON", e);
            return new JSONObject();
        }
    }

    /**
     * GET of a template campaign's zip, which HttpRequester saves to a file.
     */
    static class InAppTemplate extends HTTPRequest {

        /**
         * Returned by getCampaign, so whoever handles the response knows which campaign the zip
         * belongs to.
         */
        private final InAppTemplateCampaign campaign;

        InAppTemplate(NorleNor.ApiMode apiMode, InAppTemplateCampaign campaign) {
            // A GET has no body, so null is passed; the URL is the campaign's zip URL, converted
            // by toUrl.
            super(apiMode, HTTPMethod.GET, toUrl(campaign.getZipURL()), null);
            this.campaign = campaign;
        }

        InAppTemplateCampaign getCampaign() {
            return campaign;
        }
    }
}
