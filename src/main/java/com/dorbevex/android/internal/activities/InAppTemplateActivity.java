/*
 * Displays a template in-app campaign inside an InAppLayout, loads its content URL and plays the
 * layout's entry and exit effects. The campaign comes either from the database by identifier or as
 * a parcelable object carried in the intent, and onSaveInstanceState writes back the same kind of
 * extra so a recreated activity finds it the same way. A timeout from the display option is posted
 * in onResume, cancelled in onPause, and ends in onClose. onClose and back press both refuse to
 * close while a required close button is still hidden. onDestroy logs the dismissal unless the
 * destruction follows a state save.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppTemplateActivity extends FaBaseActivity implements CurrentCampaignAdapter,
		Animation.AnimationListener {

	/**
	 * Stays null when onCreate returns early, which is why onResume checks it before posting the
	 * timeout.
	 */
	private DisplayOption mDisplayOption = null;
	private String mCampaignId = null;
	private InAppTemplateCampaign mInAppTemplateCampaign;
	private InAppLayout mInAppLayout;

	/**
	 * Set on state save and cleared on resume or on a REQUEST_CODE_RETURN result; while true,
	 * onDestroy skips the dismissal log, so a recreation is not reported as a dismissal.
	 */
	private boolean mDestroyedWithSaveInstanceState;
	/**
	 * Created with the activity on the main thread and shared by onResume and onPause, so onPause
	 * can drop the pending timeout.
	 */
	private final Handler mTimeoutHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning here leaves every campaign field null; onDestroy checks the same flag before
		// logging.
		if (!hubInitialized) {
			return;
		}

		/* Load the campaign informations */
		if (savedInstanceState != null) {
			// Saved state takes precedence over the intent, so a recreated activity reads what
			// onSaveInstanceState wrote.
			mCampaignId = savedInstanceState
					.getString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID);
		} else {
			mCampaignId = getIntent().getStringExtra(
					CampaignWorkerQueue.EXTRA_CAMPAIGN_ID);
		}

		// An identifier wins over a parcelable object; mIsCreatedFromDatabase records which source
		// was used so that onSaveInstanceState saves the same kind of extra.
		if (mCampaignId != null) {
			mIsCreatedFromDatabase = true;
			mInAppTemplateCampaign = (InAppTemplateCampaign) database
					.getCampaign(mCampaignId);
		} else {
			mIsCreatedFromDatabase = false;
			if (savedInstanceState != null) {
				mInAppTemplateCampaign = savedInstanceState
						.getParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
			} else {
				mInAppTemplateCampaign = getIntent()
						.getParcelableExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
			}
		}

		if (mInAppTemplateCampaign == null) {
			/* Campaign not found: close the activity */
			logManager.logSdkError(null, "CampaignNotFound");
			finish();
			return;
		}

		// Re-read from the campaign so that parcel-sourced campaigns also have an identifier for
		// logging and getCampaignIdentifier.
		mCampaignId = mInAppTemplateCampaign.getIdentifier();
		mDisplayOption = mInAppTemplateCampaign.getOption();

		boolean isFullscreen = mInAppTemplateCampaign.isFullScreen();
		mInAppLayout = new InAppLayout(this, isFullscreen, mDisplayOption, this);
		setContentView(mInAppLayout);

		/* Log the display */
		if (savedInstanceState == null) {
			// Runs only on first creation, so the display is logged once and the URL is not
			// reloaded after recreation; the layout's content then comes back through
			// onRestoreInstanceState.
			logManager.logInAppDisplayed(mCampaignId);

			mInAppLayout.loadUrl(mInAppTemplateCampaign.getContentURL());
			mInAppLayout.applyEntryEffect(this);
		}
	}
	
	@Override
	public Campaign.CampaignType getCampaignInAppType() {
		return Campaign.CampaignType.IN_APP_TEMPLATE;
	}

	@Override
	public String getCampaignIdentifier() {
		return mCampaignId;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mDestroyedWithSaveInstanceState = false;

		/* Manage the timeout */
		if (mDisplayOption != null && mDisplayOption.getTimeout() > 0) {
			// postDelayed takes milliseconds; a timeout of 0 or less posts nothing, so the
			// campaign stays until it is closed by hand.
			mTimeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The callback is removed on pause and posted again on resume, so the full
					// timeout runs from the last resume.
					InAppTemplateActivity.this.onClose();
				}
			}, mDisplayOption.getTimeout());
		}

		DisplaySettingsUtils.immersiveDisplaying(this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token removes every pending message on this handler, so the timeout cannot fire
		// while the activity is paused.
		mTimeoutHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Reached from the timeout runnable and through CurrentCampaignAdapter. When closing is
	 * refused, a timeout that fired is not posted again until the next resume.
	 */
	@Override
	public void onClose() {
		/* If the campaign is not closable, don't close it */
		if (mDisplayOption.hasCloseButton() && !mInAppLayout.isCloseButtonVisible()) {
			return;
		}

		/* Close the activity with animation */
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Posting to the main looper keeps the layout work on the UI thread whatever
				// thread calls onClose. A false result means no exit animation will reach
				// onAnimationEnd, so the activity finishes directly.
				if (!mInAppLayout.applyExitEffect(InAppTemplateActivity.this,
						InAppTemplateActivity.this)) {
					finish();
				}
			}
		});
	}

	@Override
	public void onAnimationStart(Animation animation) {
		/* Nothing to do */
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		/* Close the activity once the exit effect is over */
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		/* Nothing to do */
	}

	@Override
	public void onBackPressed() {
		// The layout gets the first chance to consume back, such as web history navigation; only
		// then is closing considered. An activity left without a layout just closes.
		if (mInAppLayout == null) {
			finish();
			return;
		}
		if (!mInAppLayout.goBackEventually()) {
			if (!mInAppLayout.isCloseButtonVisible()
					&& mDisplayOption.hasCloseButton()) {
				/* If the campaign is not closable, don't close it */
				return;
			}

			/* Close activity after running the effect */
			if (!mInAppLayout.applyExitEffect(this, this)) {
				/* The exit effect do not return true, just close the activity */
				finish();
			}
		}
	}

	/**
	 * Passing the object puts it in the intent as a parcelable, so the activity does not look it
	 * up in the database.
	 */
	public static void launchInAppTemplateCampaignActivity(Context context,
			InAppTemplateCampaign campaign) {
		context.startActivity(createIntent(context, campaign));
	}

	/**
	 * Passing only the identifier makes onCreate load the campaign from the database.
	 */
	public static void launchInAppTemplateCampaignActivity(Context context,
			String campaignID) {
		context.startActivity(createIntent(context, campaignID));
	}

	public static Intent createIntent(Context context, String campaignID) {
		Intent intent = new Intent(context, InAppTemplateActivity.class);
		intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID, campaignID);
		// CampaignWorkerQueue chooses the launch flags from the given context.
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	public static Intent createIntent(Context context,
			InAppTemplateCampaign campaign) {
		Intent intent = new Intent(context, InAppTemplateActivity.class);
		intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT, campaign);
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Mirrors the source chosen in onCreate, so the object is parcelled only when it did not
		// come from the database.
		if (mIsCreatedFromDatabase) {
			outState.putString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID, mCampaignId);
		} else {
			outState.putParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT,
					mInAppTemplateCampaign);
		}
		if (mInAppLayout != null) {
			// onRestoreInstanceState runs after onCreate has built the layout, so the state saved
			// here can be handed back to it.
			mInAppLayout.saveState(outState);
		}

		// Set here so that an onDestroy that follows a state save skips the dismissal log.
		mDestroyedWithSaveInstanceState = true;

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mInAppLayout != null) {
			mInAppLayout.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		if (hubInitialized && !mDestroyedWithSaveInstanceState) {
			logManager.logInAppDismissed(mCampaignId);
		}

		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Zero resources remove the system transition, so the layout's own exit effect is the only
		// animation shown.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from a REQUEST_CODE_RETURN result clears the flag set when the activity was
		// left, so a later destroy logs the dismissal again.
		if (requestCode == FAWebView.REQUEST_CODE_RETURN) {
			mDestroyedWithSaveInstanceState = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
