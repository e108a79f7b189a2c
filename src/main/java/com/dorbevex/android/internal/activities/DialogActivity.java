/*
 * Shows one in-app campaign as an AlertDialog over a dialog-themed activity and logs when it is
 * displayed and dismissed. The campaign is either loaded from the database by id or carried whole
 * as a Parcelable, and onSaveInstanceState stores it the same way so a recreated activity gets it
 * back. The dialog is built in onPostResume: a native view for classic campaigns, and an
 * evaluation view or its follow-up answer view for evaluation campaigns, whose views call the tap
 * handlers below. mShouldNotSendInAppDismissedLog keeps onDestroy from logging a dismissal during
 * recreation or after a custom button already logged one.
 */
package com.dorbevex.android.internal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.norlenor.internal.FaInternalComponent;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.view.AppEvaluationSecondView;
import com.dorbevex.android.view.AppEvaluationView;
import com.dorbevex.android.view.NativeInAppView;

import java.lang.reflect.Field;

public class DialogActivity extends FaBaseActivity implements FaInternalComponent {

    /**
     * These keys serve both as intent extras and as saved-state keys.
     */
    private static final String EXTRA_CAMPAIGN_DATABASE_ID = "EXTRA_CAMPAIGN_DATABASE_ID";
    private static final String EXTRA_DIALOG_VIEW_STATE = "EXTRA_DIALOG_VIEW_STATE";

    /**
     * Sentinel id: an intent from getParcelableIntent carries no id extra, so it reads -1 and the
     * campaign comes from the Parcelable.
     */
    private final static int NO_IDENTIFIER_CAMPAIGN = -1;

    private static final Ln logger = new Ln(DialogActivity.class);

    /**
     * Stays null when the hub is not initialized or loading failed; onPostResume then shows
     * nothing.
     */
    private Campaign campaign;
    private long campaignDatabaseId;

    /**
     * True after recreation, so the displayed event is not logged a second time.
     */
    private boolean mCreatedFromSaveInstanceState = false;
    /**
     * Stage of the evaluation flow; restored so recreation reopens the same view.
     */
    private DialogView mDialogViewState = DialogView.DEFAULT;
    /**
     * Set by onSaveInstanceState and by custom button taps, cleared on resume and on return from
     * the FAWebView request.
     */
    private boolean mShouldNotSendInAppDismissedLog;

    /**
     * Dialog currently shown, replaced when an answer view opens; null means onPostResume still
     * has to build one.
     */
    public AlertDialog dialog;

    public static Intent getIntent(Context context, long idCampaign) {
        logger.d("Dialog Activity #getIntent   " + idCampaign);

        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN_DATABASE_ID, idCampaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    public static Intent getParcelableIntent(Context context, Campaign campaign) {
        logger.d("Dialog Activity #getIntent   " + campaign.getIdentifier());

        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT, campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed reflection lookup only logs, and the activity keeps its current theme.
            this.setTheme(getHoloDialogTheme());
        } catch (Exception e) {
            logger.e("cannot set app theme", e);
        }
        // Without the hub nothing is loaded and campaign stays null.
        if (hubInitialized) {

            if (savedInstanceState != null) {
                mCreatedFromSaveInstanceState = true;
                // Falls back to DEFAULT when no stage was saved; valueOf throws on a name that is
                // not a DialogView constant.
                String dialogViewState = savedInstanceState.getString(EXTRA_DIALOG_VIEW_STATE, DialogView.DEFAULT.name());
                mDialogViewState = DialogView.valueOf(dialogViewState);
                campaignDatabaseId = savedInstanceState.getLong(EXTRA_CAMPAIGN_DATABASE_ID, NO_IDENTIFIER_CAMPAIGN);
            } else {
                campaignDatabaseId = getIntent().getLongExtra(EXTRA_CAMPAIGN_DATABASE_ID, NO_IDENTIFIER_CAMPAIGN);
            }

            // Example: getIntent(context, 42) yields id 42, so the campaign is read from the
            // database; -1 means it travels as a Parcelable.
            if (campaignDatabaseId != NO_IDENTIFIER_CAMPAIGN) {
                mIsCreatedFromDatabase = true;
                campaign = database.getCampaign(campaignDatabaseId);
            } else {
                mIsCreatedFromDatabase = false;
                if (savedInstanceState != null) {
                    campaign = savedInstanceState.getParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
                } else {
                    campaign = getIntent().getParcelableExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
                }
            }
            if (campaign != null) {
                logger.d("DialogActivity#onCreate");
            } else {
                logger.e("No campaign for id : " + campaignDatabaseId);
                // With no campaign the activity closes, and onDestroy skips the dismissed log
                // because campaign is null.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so a later dismissal is logged again; onSaveInstanceState may have set it while
        // the activity was in the background.
        mShouldNotSendInAppDismissedLog = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The null check keeps each resume from building a second dialog over the one already
        // shown.
        if (dialog == null && campaign != null) {
            displayCampaignDialog(campaign, mDialogViewState);
        }
    }

    @Override
    public void onDestroy() {
        // Skipped when the flag marks a recreation or a custom button has already logged the
        // dismissal.
        if (hubInitialized && campaign != null && !mShouldNotSendInAppDismissedLog) {
            logManager.logInAppDismissed(campaign.getIdentifier());
        }
        // A recreated activity shows its dialog again in onPostResume.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void displayCampaignDialog(Campaign campaign, DialogView view) {
        logger.d("Dialog Activity #displayCampaignDialog   " + campaign.getCampaignType().name());

        if (campaign instanceof ClassicCampaign) {
            displayClassicCampaignDialog((ClassicCampaign) campaign);
        } else if (campaign instanceof EvaluationCampaign) {
            // DEFAULT opens the first evaluation screen; POSITIVE or NEGATIVE reopen the answer
            // screen after a tap.
            switch (view) {
                case DEFAULT:
                    displayEvaluationCampaignDialog((EvaluationCampaign) campaign);
                    break;
                case POSITIVE:
                case NEGATIVE:
                    displayEvaluationAnswerDialog((EvaluationCampaign) campaign, view);
                    break;
            }
        } else {
            // Any other campaign type closes the activity without logging a display.
            logger.e("Not a native campaign, will not be displayed");
            finish();
            return;
        }

        // A recreated activity redraws the dialog without logging another display.
        if (!mCreatedFromSaveInstanceState) {
            logManager.logInAppDisplayed(campaign.getIdentifier());
        }
    }

    private void displayClassicCampaignDialog(ClassicCampaign campaign) {
        AlertDialog.Builder builder = getDialogBuilder();
        NativeInAppView nativeInAppView = new NativeInAppView(this, campaign);
        builder.setView(nativeInAppView);
        mapBackButtonToDismiss(builder);
        dialog = builder.create();
        dialog.show();
    }

    private void displayEvaluationCampaignDialog(EvaluationCampaign campaign) {
        AlertDialog.Builder builder = getDialogBuilder();
        AppEvaluationView view = new AppEvaluationView(this, campaign);
        builder.setView(view);
        mapBackButtonToDismiss(builder);
        dialog = builder.create();
        dialog.show();
    }

    private void displayEvaluationAnswerDialog(final EvaluationCampaign evaluationCampaign, DialogView mode) {
        AlertDialog.Builder builder = getDialogBuilder();
        AppEvaluationSecondView view = new AppEvaluationSecondView(this, evaluationCampaign, mode);
        builder.setView(view);
        mapBackButtonToDismiss(builder);
        dialog = builder.create();
        dialog.show();
        // Stored so onSaveInstanceState saves the answer stage.
        mDialogViewState = mode;
    }

    private void mapBackButtonToDismiss(AlertDialog.Builder builder) {
        // Not cancelable, so back and outside touches do not close it by themselves; the key
        // listener handles back by dismissing and finishing.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                // Returning false leaves the key event unconsumed.
                return false;
            }
        });
    }

    @Override
    public void finish() {
        // The dialog is dismissed before finishing so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.finish();
    }

    private AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppDialogStyle)
        );
    }

    private int getHoloDialogTheme() throws NoSuchFieldException, IllegalAccessException {
        // The theme is looked up by name through reflection.
        Class<android.R.style> stylesClass = android.R.style.class;
        // Throws NoSuchFieldException when the platform lacks this field, which onCreate catches;
        // get(null) reads a static field.
        Field theme = stylesClass.getDeclaredField("Theme_Holo_Light_Panel");
        return (Integer) theme.get(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the campaign the way it was obtained: only the id for database campaigns, the
        // whole Parcelable otherwise.
        if (mIsCreatedFromDatabase == true) {
            outState.putLong(EXTRA_CAMPAIGN_DATABASE_ID, campaignDatabaseId);
        } else {
            outState.putParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT, campaign);
        }

        outState.putString(EXTRA_DIALOG_VIEW_STATE, mDialogViewState.name());
        // Marks a possible recreation so onDestroy skips the dismissed log; onResume clears it if
        // the activity comes back instead.
        mShouldNotSendInAppDismissedLog = true;
        super.onSaveInstanceState(outState);
    }

    public void onNativeAlertCustomButtonTapped(CampaignButton button) {
        // The dismissal is logged here with the button id, and the flag stops onDestroy from
        // logging a second one.
        logManager.logInAppDismissed(button.getIdentifier(), campaign.getIdentifier());
        mShouldNotSendInAppDismissedLog = true;
        boolean doAction = button.doAction(this);
        // When doAction returns true the activity is left open.
        if (!doAction) {
            finish();
        }
    }

    public void onEvaluationNegativeButtonTapped(EvaluationCampaign evaluationCampaign) {
        // The old dialog goes first; the field then points to the answer dialog.
        dialog.dismiss();
        logManager.logEvaluationBoosterNegPressed(evaluationCampaign.getIdentifier());
        displayEvaluationAnswerDialog(evaluationCampaign, DialogView.NEGATIVE);
    }

    public void onEvaluationPositiveButtonTapped(EvaluationCampaign evaluationCampaign) {
        dialog.dismiss();
        logManager.logEvaluationBoosterPosPressed(evaluationCampaign.getIdentifier());
        displayEvaluationAnswerDialog(evaluationCampaign, DialogView.POSITIVE);
    }

    public void onEvaluationRateButtonTapped(EvaluationCampaign evaluationCampaign) {
        logManager.logEvaluationRatePressed(evaluationCampaign.getIdentifier());
        boolean openAppPageInPlayStore = FAWebView.openAppPageInPlayStore(this);
        // The activity is closed only when the store page cannot be opened.
        if (!openAppPageInPlayStore) {
            logger.e("Couldn't open the App page on the Store");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing the flag before the base class finishes the activity lets onDestroy log the
        // dismissal.
        if (requestCode == FAWebView.REQUEST_CODE_RETURN && campaign instanceof EvaluationCampaign) {
            mShouldNotSendInAppDismissedLog = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stored by name in saved state, so renaming a constant makes valueOf fail on restore.
     */
    public enum DialogView {
        DEFAULT, POSITIVE, NEGATIVE;
    }

}
