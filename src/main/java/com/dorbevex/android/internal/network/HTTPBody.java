package com.dorbevex.android.internal.network;

import org.json.JSONObject;

import java.io.File;

/**
 * The body of a message: JSON for a POST, a file for a PUT.
 */
class HTTPBody {

    private final JSONObject json;
    private final File file;

    HTTPBody(JSONObject json) {
        this.json = json;
        this.file = null;
    }

    HTTPBody(File file) {
        this.json = null;
        this.file = file;
    }

    JSONObject getJson() {
        return json;
    }

    File getFile() {
        return file;
    }
}
