/*
 * Shows this device's ID with buttons to register it, copy it or leave, all built in code without
 * a layout resource. The registration token comes from the user-info part of the launching
 * intent's URI and is kept across recreation through the saved instance state. Pressing register
 * opens a cancelable progress dialog and runs RegisterTask off the main thread, and
 * processRegistrationResponse writes its result into resultText. Cancelling the dialog or
 * destroying the activity cancels the task, so AsyncTask skips onPostExecute and no result is
 * written.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so that cancelling the progress dialog calls back into onCancel.
 */
public class DeviceIdActivity extends Activity implements DialogInterface.OnCancelListener {

    /**
     * Created on each register press and dismissed by onPostExecute or onDestroy; null until the
     * first press.
     */
    private ProgressDialog progressDialog;
    /**
     * Task of the latest register press; onCancel and onDestroy cancel it.
     */
    private RegisterTask registerTask;
    /**
     * Text before the first '@' in the launch URI's user info; empty when the intent has no data
     * or no user info, and left null if reading the URI threw.
     */
    private String token;
    private TextView resultText;
    /**
     * Bundle key under which token survives recreation.
     */
    private static String KEY_TOKEN = "token";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels, not dp, so spacing changes with screen density.
        linearLayout.setPadding(50, 50, 50, 50);
        linearLayout.setGravity(Gravity.CENTER);

        resultText = new TextView(this);
        resultText.setTextSize(18);
        LinearLayout.LayoutParams resultTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        resultTextLayoutParams.setMargins(0, 100, 0, 100);
        resultText.setLayoutParams(resultTextLayoutParams);
        resultText.setGravity(Gravity.CENTER);

        final TextView infoText = new TextView(this);
        infoText.setTextSize(24);
        infoText.setTextColor(Color.parseColor("#f05841"));
        LinearLayout.LayoutParams textInfoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textInfoParams.setMargins(0, 100, 0, 100);
        infoText.setLayoutParams(textInfoParams);
        infoText.setGravity(Gravity.CENTER);
        infoText.setText("Device ID : \n\n\n " + Configuration.getDeviceId());
        // Selectable so the ID can also be copied by long-press, besides the copy button.
        infoText.setTextIsSelectable(true);

        try {
            // Any exception while reading the URI leaves token null, which the register button
            // treats like an empty token.
            Uri data = getIntent().getData();
            if (data == null) {
                token = "";
            } else {
                String userInfo = data.getUserInfo();
                if (userInfo != null) {
                    // Example: a user info of "abc" gives token "abc"; an empty user info splits
                    // to a single empty string, so token is empty and registration is refused.
                    token = userInfo.split("@")[0];
                } else {
                    token = "";
                }
            }
        } catch (Exception e) {
            // token stays unset
        }

        final Button registerButton = new Button(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(0, 100, 0, 100);
        registerButton.setTextSize(20);
        registerButton.setText("Register my device Id");
        registerButton.setLayoutParams(buttonParams);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty token means there was no usable intent data, so no request is
                // sent.
                if (TextUtils.isEmpty(token)) {
                    Toast.makeText(DeviceIdActivity.this, "Unknown error occurred", Toast.LENGTH_LONG).show();
                } else {
                    // Indeterminate dialog; being cancelable lets the back key trigger onCancel,
                    // which stops the task.
                    progressDialog = ProgressDialog.show(DeviceIdActivity.this, "Device registration", " Waiting", true);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(DeviceIdActivity.this);
                    // A new task per press, because an AsyncTask instance can be executed only
                    // once.
                    registerTask = new RegisterTask();
                    registerTask.execute(token);
                }
            }
        });

        final Button copyClipboardButton = new Button(this);
        copyClipboardButton.setTextSize(20);
        copyClipboardButton.setText("Copy in clipboard");
        LinearLayout.LayoutParams copyClipboardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        copyClipboardParams.setMargins(0, 100, 0, 100);
        copyClipboardButton.setLayoutParams(copyClipboardParams);
        copyClipboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the clipboard service is unavailable the copy is skipped without any message.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The device ID is used as both the clip label and its text.
                    ClipData clip = ClipData.newPlainText(Configuration.getDeviceId(), Configuration.getDeviceId());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(v.getContext(), "Device Id copied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button dismissButton = new Button(this);
        LinearLayout.LayoutParams dismissButtonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dismissButtonLayoutParams.setMargins(0, 100, 0, 100);
        dismissButton.setTextSize(20);
        dismissButton.setText("Dismiss");
        dismissButton.setLayoutParams(dismissButtonLayoutParams);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunches this app's own launcher activity; NEW_TASK with CLEAR_TASK clears the
                // current task first, this screen included. Without a launch intent for the
                // package nothing happens.
                Intent startMain = v.getContext().getPackageManager().getLaunchIntentForPackage(v.getContext().getPackageName());
                if (startMain != null) {
                    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    v.getContext().startActivity(startMain);
                }
            }
        });

        // Added top to bottom: result, device ID, then the three buttons.
        linearLayout.addView(resultText);
        linearLayout.addView(infoText);
        linearLayout.addView(registerButton);
        linearLayout.addView(copyClipboardButton);
        linearLayout.addView(dismissButton);

        setContentView(linearLayout);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the worker thread and makes AsyncTask skip onPostExecute.
        registerTask.cancel(true);
    }

    /**
     * init receives the Hub and keeps its RequestManager; requestManager is only used after
     * componentInit has returned true in doInBackground.
     */
    private class RegisterTask extends AsyncTask<String, String, JSONObject> implements FaInternalComponent {

        private RequestManager requestManager;

        @Override
        public void init(Hub hub) {
            this.requestManager = hub.getRequestManager();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = null;

            // componentInit runs on each execution; when it fails the result stays null and
            // onPostExecute shows the connection error.
            if (!NorleNorInternal.componentInit(this)) {
                Log.d(this.getClass().getName(), "NorleNor SDK not initialized...");
            } else {
                // params[0] is the token handed to execute by the register button.
                result = this.requestManager.registerDevice(params[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject registerResult) {
            super.onPostExecute(registerResult);
            // null covers both an uninitialized SDK and registerDevice returning null.
            if (registerResult != null) {
                processRegistrationResponse(registerResult);
            } else {
                resultText.setTextColor(Color.RED);
                resultText.setText("Could not connect to the server to register the device. Check your connection and the status initialization of NorleNor SDK.");
            }
            // The dialog is dismissed whatever the outcome.
            progressDialog.dismiss();
        }
    }

    private void processRegistrationResponse(JSONObject jsonObject) {
        // Missing or non-boolean "success" counts as failure. Example:
        // {"success":true,"result":{"device":{"name":"Tab"}}} shows the name Tab; success without
        // that path falls back to the plain success message.
        boolean registerSuccess = jsonObject.optBoolean("success", false);
        if (registerSuccess) {
            try {
                resultText.setText("Your device is successfully registered under the name: \n\n "
                        + jsonObject.getJSONObject("result").getJSONObject("device").getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                resultText.setText("Your device is successfully registered !");
            }
        } else {
            resultText.setTextColor(Color.RED);
            // errorId 3 shows the server's error_message alone; any other id, including a missing
            // one read as 0, gets the generic prefix.
            int errorId = jsonObject.optInt("errorId", 0);
            if (errorId == 3) {
                resultText.setText(jsonObject.optString("error_message"));
            } else {
                resultText.setText(" An error occurred when registering your device id :" + jsonObject.optString("error_message"));
            }

        }
    }

    /**
     * A registration still running is cancelled with its dialog, so its result never reaches this
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated activity keeps the token without reading the intent again.
        outState.putString(KEY_TOKEN, token);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the saved token replaces whatever onCreate parsed from the
        // intent.
        token = savedInstanceState.getString(KEY_TOKEN);
        super.onRestoreInstanceState(savedInstanceState);
    }
}
