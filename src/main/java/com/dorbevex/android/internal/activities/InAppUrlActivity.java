/*
 * Displays a URL in-app campaign full screen in an InAppLayout without a title bar. Like the
 * template activity, it resolves the campaign by identifier from the database or as a parcelable,
 * and it saves the same kind of extra for recreation. onClose finishes at once, with no exit
 * effect and no close-button check. Back press finishes only when the layout does not go back
 * itself. Dismissal is logged on destroy unless the destroy follows a state save.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppUrlActivity extends FaBaseActivity implements CurrentCampaignAdapter {

	private String mCampaignId = null;
	private InAppUrlCampaign mInAppUrlCampaign;
	private InAppLayout screenView;

	private boolean mDestroyedWithSaveInstanceState;


	/**
	 * The target comes from getIntentTargetHandlerForDisplay, so the started component may not be
	 * this class. Only the identifier is sent, so the receiver reads the campaign from the
	 * database. This static overload has a different signature, so the no-argument getIntent calls
	 * in onCreate still return the launching intent.
	 */
	public static Intent getIntent(Context context, InAppUrlCampaign campaign) {
		Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
		fillIntentExtras(intent, campaign);
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	public static void fillIntentExtras(Intent intent, InAppUrlCampaign inAppUrlCampaign) {
		intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID, inAppUrlCampaign.getIdentifier());
	}

	/**
	 * Carries the whole campaign as a parcelable, so the receiver does not need the database.
	 */
	public static Intent getParcelableIntent(Context context, InAppUrlCampaign campaign) {
		Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
		intent.putExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT, campaign);
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!hubInitialized) {
			/* SDK is not initialized */
			return;
		}
		/* Load the campaign informations */
		if (savedInstanceState != null) {
			mCampaignId = savedInstanceState.getString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID);
		} else {
			mCampaignId = getIntent().getStringExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID);
		}

		// The identifier takes precedence; mIsCreatedFromDatabase tells onSaveInstanceState which
		// extra to write back.
		if (mCampaignId != null) {
			mIsCreatedFromDatabase = true;
			mInAppUrlCampaign = (InAppUrlCampaign) database.getCampaign(mCampaignId);
		} else {
			mIsCreatedFromDatabase = false;
      		if (savedInstanceState != null){
				mInAppUrlCampaign = savedInstanceState.getParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
			} else {
				mInAppUrlCampaign = getIntent().getParcelableExtra(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT);
			}
		}

		// screenView stays null on this path and when the hub is not initialized; onBackPressed
		// and the state methods check for that.
		if (mInAppUrlCampaign == null) {
			/* Campaign not found: nothing to display */
			return;
		}

		mCampaignId = mInAppUrlCampaign.getIdentifier();

		// Always built full screen, while the template activity reads that choice from its
		// campaign.
		screenView = new InAppLayout(this, true, mInAppUrlCampaign.getDisplayOption(), this);
		setContentView(screenView);

		/* Log the display */
		if (savedInstanceState == null) {
			// Only on first creation; after recreation the layout state is restored instead of
			// reloading the URL.
			logManager.logInAppDisplayed(mCampaignId);
			screenView.loadUrl(mInAppUrlCampaign.getUrl());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DisplaySettingsUtils.immersiveDisplaying(this, false);
		// Cleared so that a destroy after returning to the foreground logs the dismissal again.
		mDestroyedWithSaveInstanceState = false;
	}

	@Override
	public Campaign.CampaignType getCampaignInAppType(){
		return Campaign.CampaignType.IN_APP_URL;
	}

	@Override
	public String getCampaignIdentifier(){
		return mCampaignId;
	}

	@Override
	public void onClose() {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// A missing layout closes at once; otherwise the activity closes only when the layout does
		// not consume the back press.
		if (screenView == null || !screenView.goBackEventually()) {
			this.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Writes back the same source onCreate used, so recreation takes the same lookup path.
		if (mIsCreatedFromDatabase) {
			outState.putString(CampaignWorkerQueue.EXTRA_CAMPAIGN_ID, mCampaignId);
		} else {
			outState.putParcelable(CampaignWorkerQueue.EXTRA_CAMPAIGN_OBJECT, mInAppUrlCampaign);
		}
		if (screenView != null) {
			screenView.saveState(outState);
		}

		// Makes the following onDestroy skip the dismissal log.
		mDestroyedWithSaveInstanceState = true;

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (screenView != null) {
			screenView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		// Both checks must pass before the dismissal is logged for the current identifier.
		if (hubInitialized && !mDestroyedWithSaveInstanceState) {
			logManager.logInAppDismissed(mCampaignId);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A REQUEST_CODE_RETURN result clears the save flag, so the activity counts as displayed
		// again.
		if (requestCode == FAWebView.REQUEST_CODE_RETURN) {
			mDestroyedWithSaveInstanceState = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
