package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * The web view of rich and template campaigns. Templates load from local files and close
 * themselves from JavaScript with {@code NorleNor.close()}.
 */
public class FAWebView extends WebView {

    private static final String JAVASCRIPT_INTERFACE = "NorleNor";
    public static final int REQUEST_CODE_RETURN = 100;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public FAWebView(Context context, final CurrentCampaignAdapter adapter) {
        super(context);
        WebSettings settings = getSettings();
        // JavaScript must be on for the NorleNor.close() call from templates.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Templates are loaded from local files.
        settings.setAllowFileAccess(true);
        // The object's close() method is exposed to page scripts under the name NorleNor.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                // JavaScript interface calls arrive on a WebView thread, not the main one, so
                // onClose is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.onClose();
                    }
                });
            }
        }, JAVASCRIPT_INTERFACE);
    }

    /**
     * Opens this app's page in the store (or its web page), to come back to the activity with
     * {@link #REQUEST_CODE_RETURN}.
     *
     * @return False if nothing can open it.
     */
    public static boolean openAppPageInPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        // The market scheme is tried first. The web page is the fallback when no store app handles
        // it.
        Intent[] intents = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
        };
        for (Intent intent : intents) {
            // A null result means no activity can handle the intent, so the next one is tried.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // Result code REQUEST_CODE_RETURN lets the activity recognise the return from the
                // store.
                activity.startActivityForResult(intent, REQUEST_CODE_RETURN);
                return true;
            }
        }
        return false;
    }
}
