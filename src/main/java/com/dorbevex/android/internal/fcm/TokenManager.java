package com.dorbevex.android.internal.fcm;

import android.content.Context;
import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Date;

/**
 * Manager responsible for token registration for push notifications.
 */
public class TokenManager {

    /**
     * Static, so it applies to every instance; it is read when retrieval starts, so changing it
     * later affects only later calls.
     */
    public static boolean firebaseTokenRetrievingEnabled = true;

    private final Context context;
    private final RequestManager requestManager;
    private final Ln logger = new Ln(getClass());
    private String mCurrentToken;
    private Date mTokenSentDate;
    private boolean mCurrentOptInStatus;

    /**
     * Construct the {@link TokenManager} instance.
     *
     * @param context        the application context
     * @param requestManager the manager handling network request
     */
    public TokenManager(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        // Opt-in status is captured here so isTokenRequestNeeded can detect a later change and
        // force a resend.
        mCurrentOptInStatus = Configuration.getPushAuthorization();
        Log.d(TokenManager.class.getName(), "firebaseTokenRetrievingEnabled : " + firebaseTokenRetrievingEnabled);
    }

    private boolean isFirebaseImplemented() {
        // Any IllegalStateException from Firebase is treated as "not implemented" rather than
        // propagated.
        return getFirebaseInstanceId() != null;
    }

    /**
     * Instanciate Firebase instance.
     *
     * @return the Firebase instance, or null if Firebase is not initialized
     */
    private FirebaseInstanceId getFirebaseInstanceId() {
        FirebaseInstanceId instanceId = null;
        try {
            instanceId = FirebaseInstanceId.getInstance();
        } catch (IllegalStateException e) {
            logger.d("Firebase not initialized. No push notification system will be used.");
        }
        return instanceId;
    }

    /**
     * Retrieve the current push token, to register it later
     *
     * @return true if token retrieval has started, false otherwise
     */
    public synchronized boolean retrieveCurrentToken(final RequestWorkerQueue requestWorkerQueue) {

        // Returns false without touching Firebase when retrieval is disabled or Firebase is not
        // initialized.
        boolean startedRetrieval = firebaseTokenRetrievingEnabled && isFirebaseImplemented();

        if (startedRetrieval) {

            // Play Services are checked only after Firebase is known to be present, so a missing
            // Firebase never logs this error.
            if (!ApiVersionChecker.checkPlayServices(context)) {
                logger.e("Failed to retrieve current Firebase token : Google Play Services not available.");
                return false;
            }

            FirebaseInstanceId.getInstance().getInstanceId()
                    .continueWith(new Continuation<InstanceIdResult, Object>() {
                        @Override
                        public Object then(Task<InstanceIdResult> task) {
                            if (task.isSuccessful()) {
                                // Runs asynchronously after this method has returned; the token is
                                // cached before being queued for registration.
                                mCurrentToken = task.getResult().getToken();
                                requestWorkerQueue.registerPushTokenInBackground(mCurrentToken);
                            } else {
                                logger.e("Failed to retrieve current Firebase token : "
                                        + task.getException().getMessage());
                            }
                            return null;
                        }
                    });
        }
        // True means retrieval was started, not that a token was obtained; the outcome arrives
        // later in the continuation.
        return startedRetrieval;
    }

    /**
     * Send the token request.
     *
     * @return true if successfully sent, false otherwise
     */
    public boolean sendTokenRequest(String token) {
        // A null argument keeps the cached token, so callers can resend the last known token.
        if (token != null) {
            mCurrentToken = token;
        }
        if (mCurrentToken == null) {
            return false;
        }
        boolean success = requestManager.sendNotificationToken(mCurrentToken, mCurrentOptInStatus);
        // The sent date is set only on success, so a failed send leaves the token pending for the
        // next check.
        if (success) {
            mTokenSentDate = new Date();
        }
        return success;
    }

    /**
     * Check if a token request is needed.
     *
     * @return true if a token request is needed, false otherwise
     */
    public boolean isTokenRequestNeeded() {
        boolean optInStatus = Configuration.getPushAuthorization();
        // A change in push authorization clears the sent date so the token is sent again with the
        // new status.
        if (mCurrentOptInStatus != optInStatus) {
            mCurrentOptInStatus = optInStatus;
            mTokenSentDate = null;
        }
        // A request is needed only when a token is known and has not been sent since the last
        // opt-in change.
        return mTokenSentDate == null && mCurrentToken != null;
    }

    /**
     * Simply used to feed cached token
     *
     * @param token token to store
     */
    void setCurrentToken(String token) {
        mCurrentToken = token;
    }

}
