/*
 * Parses a campaign's button array into buttons, each tied to the given MessageHandler, and passes
 * a button's action and a copy of its params to that handler on tap. Buttons are Parcelable, but
 * the handler is not written to the parcel, so an unparcelled button needs setMessageHandler
 * before its taps do anything.
 */
package com.dorbevex.android.internal.object.campaigns.content;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom button of a classic campaign: its label, and the action (a redirection with parameters)
 * handed to the MessageHandler when it is tapped.
 */
public class CampaignButton implements Parcelable {

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_TEXT = "text";
    private static final String KEY_ACTION = "action";
    private static final String KEY_PARAMS = "params";

    private String identifier;
    private String text;
    private String action;
    /**
     * Initialised at declaration so the parcel constructor can read into it.
     */
    private HashMap<String, String> params = new HashMap<>();
    private MessageHandler messageHandler;

    /**
     * Only parseList and the parcel constructor create buttons.
     */
    private CampaignButton() {
    }

    /**
     * identifier and text are required: getString throws when either is missing, and one bad
     * element aborts the whole list. An empty array gives an empty list.
     */
    public static List<CampaignButton> parseList(JSONArray buttons, MessageHandler messageHandler) throws JSONException {
        List<CampaignButton> list = new ArrayList<>();
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject json = buttons.getJSONObject(i);
            CampaignButton button = new CampaignButton();
            button.identifier = json.getString(KEY_IDENTIFIER);
            button.text = json.getString(KEY_TEXT);
            // An absent action stays null and is handed to the handler as null.
            button.action = json.optString(KEY_ACTION, null);
            JSONObject params = json.optJSONObject(KEY_PARAMS);
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns any value into text, so a number 5 is stored as "5".
                    button.params.put(key, params.optString(key));
                }
            }
            button.messageHandler = messageHandler;
            list.add(button);
        }
        return list;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public String getText() {
        return text;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Hands the button's action to the MessageHandler.
     *
     * @return True only if the dialog must stay open for a screen that reports back to it; the
     * handler starts its screens on its own, so this is false.
     */
    public boolean doAction(Activity activity) {
        if (messageHandler != null) {
            // A copy, so the handler cannot change the button's own params.
            Map<String, String> extras = new HashMap<>(params);
            messageHandler.onInAppMessageClicked(activity, action, extras);
        }
        // Returned whether or not a handler is set.
        return false;
    }

    /**
     * Fields are read in the order writeToParcel writes them; messageHandler stays null.
     */
    protected CampaignButton(Parcel in) {
        identifier = in.readString();
        text = in.readString();
        action = in.readString();
        in.readMap(params, String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor.
        dest.writeString(identifier);
        dest.writeString(text);
        dest.writeString(action);
        dest.writeMap(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CampaignButton> CREATOR = new Creator<CampaignButton>() {
        @Override
        public CampaignButton createFromParcel(Parcel in) {
            return new CampaignButton(in);
        }

        @Override
        public CampaignButton[] newArray(int size) {
            return new CampaignButton[size];
        }
    };
}
