/*
 * Holds the thirteen texts of an EVALUATION campaign, split by key prefix into a global group, a
 * neg group and a pos group, with the pos group also carrying a rate label and a rate URL. parse
 * fills every string through the lenient get helper, so a missing key becomes an empty string and
 * an error log line instead of an exception. The Parcel constructor and writeToParcel move the
 * same thirteen strings, after the Campaign fields and in the same order. createFollowMessage
 * exposes only the global title and contents, as an evaluation popup.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {
    /**
     * Used only by get, to report keys it could not read.
     */
    private static final Ln logger = new Ln(EvaluationCampaign.class);

    /**
     * JSON keys read by parse, one per string field below; the prefixes match the field groups
     * global, neg and pos.
     */
    private static final String KEY_GLOBAL_TITLE = "global_title";
    private static final String KEY_GLOBAL_CONTENTS = "global_contents";
    private static final String KEY_GLOBAL_POS = "global_pos";
    private static final String KEY_GLOBAL_NEG = "global_neg";
    private static final String KEY_GLOBAL_DISMISS = "global_dismiss";
    private static final String KEY_NEG_TITLE = "neg_title";
    private static final String KEY_NEG_CONTENTS = "neg_contents";
    private static final String KEY_NEG_DISMISS = "neg_dismiss";
    private static final String KEY_POS_TITLE = "pos_title";
    private static final String KEY_POS_CONTENTS = "pos_contents";
    private static final String KEY_POS_RATE = "pos_rate";
    private static final String KEY_POS_DISMISS = "pos_dismiss";
    private static final String KEY_POS_RATE_URL = "pos_rate_url";

    /**
     * All of these are written by writeToParcel in declaration order. After parse none is null,
     * because get returns "" on failure. They stay null on an instance made with the no-argument
     * constructor.
     */
    private String globalTitle, globalContents, globalPos, globalNeg, globalDismiss, negTitle, negContents, negDismiss;
    private String posTitle, posContents, posRate, posDismiss, posRateUrl;

    /**
     * Lets Android rebuild an EvaluationCampaign from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<EvaluationCampaign> CREATOR = new Parcelable.Creator<EvaluationCampaign>() {
        public EvaluationCampaign createFromParcel(Parcel in) {
            return new EvaluationCampaign(in);
        }

        public EvaluationCampaign[] newArray(int size) {
            return new EvaluationCampaign[size];
        }
    };

    public EvaluationCampaign() {

    }

    /**
     * Must read in the same order writeToParcel writes. Every field is a String and the parcel
     * carries no names, so swapping two reads here silently swaps two texts instead of failing.
     */
    public EvaluationCampaign(Parcel in) {
        super(in);
        globalTitle = in.readString();
        globalContents = in.readString();
        globalPos = in.readString();
        globalNeg = in.readString();
        globalDismiss = in.readString();
        negTitle = in.readString();
        negContents = in.readString();
        negDismiss = in.readString();
        posTitle = in.readString();
        posContents = in.readString();
        posRate = in.readString();
        posDismiss = in.readString();
        posRateUrl = in.readString();
    }

    /**
     * Campaign fields go first through super, then the thirteen strings in the order the Parcel
     * constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(globalTitle);
        out.writeString(globalContents);
        out.writeString(globalPos);
        out.writeString(globalNeg);
        out.writeString(globalDismiss);
        out.writeString(negTitle);
        out.writeString(negContents);
        out.writeString(negDismiss);
        out.writeString(posTitle);
        out.writeString(posContents);
        out.writeString(posRate);
        out.writeString(posDismiss);
        out.writeString(posRateUrl);
    }

    /**
     * Never throws, because each field goes through get. For example, a JSON object containing
     * only global_title gives that title, twelve empty strings and twelve error log lines.
     */
    public static EvaluationCampaign parse(String id, JSONObject campaignObject) {
        EvaluationCampaign campaign = new EvaluationCampaign();
        campaign.setType(CampaignType.EVALUATION);
        campaign.setIdentifier(id);
        campaign.setGlobalTitle(get(campaignObject, KEY_GLOBAL_TITLE));
        campaign.setGlobalContents(get(campaignObject, KEY_GLOBAL_CONTENTS));
        campaign.setGlobalPos(get(campaignObject, KEY_GLOBAL_POS));
        campaign.setGlobalNeg(get(campaignObject, KEY_GLOBAL_NEG));
        campaign.setGlobalDismiss(get(campaignObject, KEY_GLOBAL_DISMISS));
        campaign.setNegTitle(get(campaignObject, KEY_NEG_TITLE));
        campaign.setNegContents(get(campaignObject, KEY_NEG_CONTENTS));
        campaign.setNegDismiss(get(campaignObject, KEY_NEG_DISMISS));
        campaign.setPosTitle(get(campaignObject, KEY_POS_TITLE));
        campaign.setPosContents(get(campaignObject, KEY_POS_CONTENTS));
        campaign.setPosRate(get(campaignObject, KEY_POS_RATE));
        campaign.setPosDismiss(get(campaignObject, KEY_POS_DISMISS));
        campaign.setPosRateUrl(get(campaignObject, KEY_POS_RATE_URL));
        return campaign;
    }

    /**
     * Returns the string under key, converted by getString if needed. When getString throws, for
     * example because the key is absent, it logs the key and returns "" so that parse can continue
     * with the next field.
     */
    private static String get(JSONObject obj, String key) {
        String value;
        try {
            value = obj.getString(key);
        } catch (JSONException e) {
            value = "";
            logger.e("Cannot parse key : " + key, e);
        }
        return value;
    }

    public String getGlobalTitle() {
        return globalTitle;
    }

    private void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    public String getGlobalContents() {
        return globalContents;
    }

    private void setGlobalContents(String globalContents) {
        this.globalContents = globalContents;
    }

    public String getGlobalPos() {
        return globalPos;
    }

    private void setGlobalPos(String globalPos) {
        this.globalPos = globalPos;
    }

    public String getGlobalNeg() {
        return globalNeg;
    }

    private void setGlobalNeg(String globalNeg) {
        this.globalNeg = globalNeg;
    }

    public String getGlobalDismiss() {
        return globalDismiss;
    }

    private void setGlobalDismiss(String globalDismiss) {
        this.globalDismiss = globalDismiss;
    }

    public String getNegTitle() {
        return negTitle;
    }

    private void setNegTitle(String negTitle) {
        this.negTitle = negTitle;
    }

    public String getNegContents() {
        return negContents;
    }

    private void setNegContents(String negContents) {
        this.negContents = negContents;
    }

    public String getNegDismiss() {
        return negDismiss;
    }

    private void setNegDismiss(String negDismiss) {
        this.negDismiss = negDismiss;
    }

    public String getPosTitle() {
        return posTitle;
    }

    private void setPosTitle(String posTitle) {
        this.posTitle = posTitle;
    }

    public String getPosContents() {
        return posContents;
    }

    private void setPosContents(String posContents) {
        this.posContents = posContents;
    }

    public String getPosRate() {
        return posRate;
    }

    private void setPosRate(String posRate) {
        this.posRate = posRate;
    }

    public String getPosDismiss() {
        return posDismiss;
    }

    private void setPosDismiss(String posDismiss) {
        this.posDismiss = posDismiss;
    }

    public String getPosRateUrl() {
        return posRateUrl;
    }

    private void setPosRateUrl(String posRateUrl) {
        this.posRateUrl = posRateUrl;
    }

    @Override
    public FollowMessage createFollowMessage() {
        // Only the global title and contents go into the follow message; the neg and pos texts
        // reach callers only through the getters.
        FollowMessage followMessage = super.createFollowMessage();
        followMessage.setBody(globalContents);
        followMessage.setTitle(globalTitle);
        followMessage.setMessageType(FollowMessage.TYPE_EVALUATION);
        followMessage.setLayout(FollowMessage.LAYOUT_POPUP);
        return followMessage;
    }
}
