package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * Class representing a simple response from the server.
 * It basically contains a status code and a body of response with a given object type.
 */
public class HTTPResponse {

    /**
     * HTTP Response Status code returned by the server.
     */
    private int statusCode;

    /**
     * The result of the response body.
     */
    private Object response;

    /**
     * The default status code for any wrong operation done locally.
     */
    protected final static int STATUS_CODE_INTERNAL_PHONE_PROBLEM = -1;

    /**
     * Constructor defaulting values.
     */
    HTTPResponse() {
        // -1 marks a request that failed on the device before an HTTP status existed;
        // HttpRequester retries on it.
        this.statusCode = STATUS_CODE_INTERNAL_PHONE_PROBLEM;
        this.response = null;
    }

    /**
     * Its full constructor for an HTTPResponse.
     * WARNING: Must be created only by extending type object.
     *
     * @param statusCode the HTTP status response code.
     * @param response   the response result as an object.
     */
    HTTPResponse(int statusCode, Object response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    /**
     * Get the status code of the HTTPResponse.
     *
     * @return
     */
    int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Get the response body result.
     *
     * @return
     */
    Object getResponse() {
        return this.response;
    }

    /**
     * Class representing an HTTPResponse result as a Json Object
     */
    public static class JSON extends HTTPResponse {

        /**
         * jsonObject may be null; request() uses a null result for 4xx, 5xx and 304 replies.
         */
        public JSON(int statusCode, JSONObject jsonObject) {
            super(statusCode, jsonObject);
        }

        JSONObject getResult() {
            // Unchecked cast; only the JSON constructor puts a JSONObject in response.
            return (JSONObject) super.response;
        }

    }

    /**
     * Class representing an HTTPResponse result as a File
     */
    static class File extends HTTPResponse {

        File(int statusCode, java.io.File file) {
            super(statusCode, file);
        }

        java.io.File getResult() {
            // Holds null when the download failed or the target file already existed.
            return (java.io.File) super.response;
        }

    }

}
