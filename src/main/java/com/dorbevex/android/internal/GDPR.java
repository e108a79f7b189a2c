/*
 * Holds one data-access or data-deletion request as a user id, a date string, a token and a type,
 * and carries it between Android components as a Parcelable. requestData builds a request from the
 * configured user id and the current time, derives the token by hashing, and hands the object to
 * the request worker queue to send in the background. The parcel constructor must read fields in
 * the same order writeToParcel writes them: user id, date, token, then type name.
 */
package com.dorbevex.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.DateUtils;

import java.security.MessageDigest;
import java.util.Date;

/**
 * Class listing GDPR requests and their associated tokens.
 */

public class GDPR implements Parcelable {

    public enum TYPE {ACCESS_DATA, DELETE_DATA};

    private String date;
    private String token;
    private String userId;
    private TYPE typeOfRequests;

    /**
     * Build a GDPR object for the current user id, dated now. The token is the
     * SHA-256 of "deviceId:userId:date".
     * @param typeOfRequests the type of request.
     */
    private GDPR(TYPE typeOfRequests) {
        this.userId = Configuration.getUserId();
        this.date = DateUtils.convertDateTimeToString(new Date());
        // A null user id is hashed as an empty segment, so the input becomes deviceId + "::" +
        // date. Because the date string is part of the input, requests built with different date
        // strings get different tokens.
        this.token = sha256(Configuration.getDeviceId() + ":" + (userId != null ? userId : "") + ":" + date);
        this.typeOfRequests = typeOfRequests;
    }

    public GDPR(String userId, String date, String token, TYPE typeOfRequests) {
        this.userId = userId;
        this.date = date;
        this.token = token;
        this.typeOfRequests = typeOfRequests;
    }

    private static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest runs over the UTF-8 bytes of the input, so the token does not depend on
            // the platform's default charset.
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff" instead
                // of a sign-extended negative hex string.
                String hex = Integer.toHexString(0xff & hash[i]);
                // Single-digit values are zero-padded, so byte 0x0a becomes "0a". The 32 digest
                // bytes therefore always give 64 lowercase hex characters.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            // Checked exceptions from the algorithm or encoding lookup are rethrown unchecked, so
            // the constructor that calls this needs no throws clause.
            throw new RuntimeException(ex);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public String getToken() {
        return token;
    }

    public TYPE getTypeOfRequests() {
        return typeOfRequests;
    }

    /**
     * Request GDPR data to the dashboard, depending on the type of request.
     * @param type the type of requests.
     * @param requestWorkerQueue the SDK's request manager.
     */
    public static void requestData(TYPE type, RequestWorkerQueue requestWorkerQueue) {
        final GDPR gdpr = new GDPR(type);
        requestWorkerQueue.requestGDPRDataInBackground(gdpr);
    }

    public GDPR(Parcel in){
        this.userId = in.readString();
        this.date = in.readString();
        this.token = in.readString();
        // Only the exact name of ACCESS_DATA maps back to ACCESS_DATA. Any other string read here
        // becomes DELETE_DATA.
        this.typeOfRequests = in.readString().equals(TYPE.ACCESS_DATA.toString()) ? TYPE.ACCESS_DATA : TYPE.DELETE_DATA;
    }

    public static final Creator<GDPR> CREATOR = new Creator<GDPR>() {
        @Override
        public GDPR createFromParcel(Parcel in) {
            return new GDPR(in);
        }

        @Override
        public GDPR[] newArray(int size) {
            return new GDPR[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.date);
        dest.writeString(this.token);
        // An enum's toString gives its constant name, which is the value the parcel constructor
        // compares against.
        dest.writeString(this.typeOfRequests.toString());
    }
}
