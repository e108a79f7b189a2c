/*
 * Loads the data-wallet policy bundled as an app asset and seeds the database with it when the
 * stored copy is missing or older. It also exposes the policy read state and the change callback.
 * Every operation depends on the NorleNor.Configuration data-wallet flag: when it is off, the
 * constructor seeds nothing, isPolicyRead returns false, and remote retrieval is not queued. The
 * database keeps the policy and its read flag; this class compares versions and delegates.
 */
package com.dorbevex.android.internal;

import android.content.Context;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DataWallet {

    private static final Ln logger = new Ln(DataWallet.class);

    private final Context context;
    private final NorleNor.Configuration configuration;
    private final Database database;

    public DataWallet(Context context, Database database, NorleNor.Configuration config) {
        this.context = context;
        this.configuration = config;
        this.database = database;

        // With the feature off, the fields are still assigned but no policy is read or stored.
        if (!configuration.isDataWalletEnabled()) {
            return;
        }

        Policy dbPolicy = database.getPolicy();
        Policy filePolicy = getDefaultLocalFilePolicy();

        // Versions are compared as floats: with no stored policy, or a stored "1.5" against a file
        // "2.0", the file policy is inserted; equal or newer stored versions are kept.
        if ((dbPolicy == null) || (Float.valueOf(dbPolicy.getVersion()) < Float.valueOf(filePolicy.getVersion()))) {
            // The last argument is true when the file policy has the same version as
            // Policy.VERSION_ZERO, which covers every fallback path in getDefaultLocalFilePolicy.
            database.insertPolicy(filePolicy.getVersion(), filePolicy.toString(), filePolicy.getVersion().equals(Policy.VERSION_ZERO.getVersion()));
        }
    }


    public Policy retrieveLatestLocalPolicy() {
        // Always returns the VERSION_ZERO constant, whatever the database holds.
        return Policy.VERSION_ZERO;
    }

    void retrieveRemotePolicy(RequestWorkerQueue queue) {
        if (configuration.isDataWalletEnabled()) {
            // Only queues the background fetch; handling the response is left to the queue.
            queue.retrieveDataWalletPolicyInBackground();
        }
    }

    public boolean isEnabled() {
        return configuration.isDataWalletEnabled();
    }


    private Policy getDefaultLocalFilePolicy() {
        if (!configuration.isDataWalletEnabled() || !isFileAvailable()) {
            // A disabled feature or no configured asset path gives the VERSION_ZERO fallback
            // without opening anything.
            return Policy.VERSION_ZERO;
        }
        BufferedReader reader = null;
        InputStream inputStream = null;
        Policy policy = null;
        try {
            inputStream = context.getAssets().open(getFilePath());

            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which keeps JSON valid because raw newlines
                // are only whitespace there.
                stringBuilder.append(line);
            }

            JSONObject json = new JSONObject(new JSONTokener(stringBuilder.toString()));
            // The asset must look like {"success": true, "result": {...}}; a false or missing
            // success, or a missing result object, yields VERSION_ZERO.
            boolean success = json.optBoolean("success", false);
            if (success) {
                JSONObject result = json.optJSONObject("result");
                policy = (result != null) ? Policy.fromJson(result) : Policy.VERSION_ZERO;
            } else {
                policy = Policy.VERSION_ZERO;
            }

        } catch (Exception e) {
            logger.e("Found problem to parse the following file: " + getFilePath());
            // Any read or parse failure, including a missing asset, falls back to VERSION_ZERO.
            policy = Policy.VERSION_ZERO;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                logger.d(e.toString());
            }
        }
        return policy;
    }

    public void callbackMajorPolicy() {
        // Forwards to the configuration's callback only when the feature is enabled.
        if (configuration.isDataWalletEnabled()) configuration.onDataWalletPolicyChanged();
    }

    public boolean isPolicyRead() {
        if (configuration.isDataWalletEnabled()) {
            return database.getReadStatePolicy();
        } else {
            return false;
        }
    }

    public void setPolicyRead(boolean policyRead) {
        if (configuration.isDataWalletEnabled()) {
            database.setReadStatePolicy(policyRead);
        }
    }

    private String getFilePath() {
        return configuration.getDefaultPolicyFilePath();
    }

    private boolean isFileAvailable() {
        return configuration.getDefaultPolicyFilePath() != null;
    }
}
