/*
 * Shows the current embedded campaign in a CardView declared in a layout, rendering the campaign's
 * index page in an FAWebView. Construction builds the web view, registers the component with
 * NorleNorInternal and refreshes, which needs the CampaignManager that init(Hub) creates. A
 * broadcast receiver for the campaign-request-finished action refreshes again whenever a download
 * completes. A refresh only loads a campaign while the view is hidden, so a shown campaign is not
 * replaced until onClose plays its exit effect, hides the view and refreshes; the receiver is
 * unregistered when the view leaves the window.
 */
package com.dorbevex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class EmbeddedView extends CardView implements CurrentCampaignAdapter, Animation.AnimationListener, FaInternalComponent {

    /**
     * Created in init(Hub); refresh and getCampaignIdentifier both call it, so init(Hub) has to
     * run before either.
     */
    private CampaignManager campaignManager;
    private static final Ln logger = new Ln(EmbeddedView.class);
    /**
     * Set by setCampaign and read by onClose for the exit effect.
     */
    private DisplayOption option;
    private DownLoadFinishListener finishListener;
    private FAWebView webView;

    public EmbeddedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
        this.registerToDownloadFinishedListener(context);
        logger.d("EmbeddedView init");
    }

    private void init(Context context) {
        webView = new FAWebView(context, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(params);
        addView(webView);
        // The receiver is only created here; the constructor registers it after init returns.
        this.finishListener = new DownLoadFinishListener();
        NorleNorInternal.componentInit(this);
        // refresh relies on campaignManager, which only exists once init(Hub) has been called, and
        // shows a campaign only in a hidden view.
        setVisibility(GONE);
        this.refresh();
    }

    @Override
    public void init(Hub hub) {
        campaignManager = new CampaignManager(hub);
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.EMBEDDED_VIEW;
    }

    @Override
    public String getCampaignIdentifier() {
        InAppTemplateCampaign campaign = campaignManager.getEmbeddedCampaign();
        // Returns null when the manager has no embedded campaign.
        return campaign == null ? null : campaign.getIdentifier();
    }

    private void refresh() {
        if (this.getVisibility() == VISIBLE) {
            // Campaign is still rendering in that View
            return;
        }

        // Only reached while hidden: at construction, after a close, or when a download broadcast
        // arrives while nothing is shown.
        InAppTemplateCampaign campaign = campaignManager.getEmbeddedCampaign();

        if (null != campaign) {
            logger.d("EmbeddedView Campaign found");
            setCampaign(campaign, InAppTemplateManager.getIndexUrl(campaign.getIdentifier()));
        } else {
            setVisibility(GONE);
            logger.d("EmbeddedView No campaign");
        }
    }

    private void setCampaign(InAppTemplateCampaign campaign, String indexUrl) {
        this.option = campaign.getOption();
        this.webView.loadUrl(indexUrl);

        // The radius is applied only for corner type 0; any other type leaves the card's current
        // radius unchanged.
        if (option.getCornerType() == 0) {
            this.setRadius(option.getCornerRadius());
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The campaign's padding values become outer margins of the card, in pixels.
        params.setMargins(option.getPaddingLeftInPx(), option.getPaddingTopInPx(), option.getPaddingRightInPx(), option.getPaddingBottomInPx());
        this.setLayoutParams(params);
        // Becoming visible here makes later refresh calls return early until the campaign is
        // closed.
        this.setVisibility(VISIBLE);

        Animation entryEffect = option.getEntryEffect(getContext());
        if (entryEffect != null) {
            this.startAnimation(entryEffect);
        }
    }

    @Override
    public void onClose() {
        Animation exitEffect = option.getExitEffect(getContext());
        // Without an exit effect the close finishes at once by calling onAnimationEnd directly, so
        // hiding and refreshing follow the same path either way.
        if (exitEffect == null) {
            onAnimationEnd(null);
            return;
        }
        this.startAnimation(exitEffect);
        // When the exit effect ends, onAnimationEnd hides the view and loads the next campaign, if
        // there is one.
        exitEffect.setAnimationListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hiding first is required, because refresh returns early while the view is VISIBLE.
        this.setVisibility(GONE);
        this.refresh();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void registerToDownloadFinishedListener(Context context) {
        // A failure to register is swallowed, leaving the view without download-triggered
        // refreshes.
        try {
            context.registerReceiver(this.finishListener, new IntentFilter(RequestWorkerQueue.CAMPAIGN_REQUEST_FINISHED_ACTION));
            logger.d("EmbeddedView register");
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering a receiver that was never registered throws, and this catch absorbs that
        // case.
        try {
            getContext().unregisterReceiver(this.finishListener);
            logger.d("EmbeddedView Unregister");
        } catch (Exception ex) {
        }
    }

    private class DownLoadFinishListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("EmbeddedView DownLoadFinishListener received");
            // Each finished campaign request triggers a refresh attempt, which has no effect while
            // a campaign is visible.
            EmbeddedView.this.refresh();
        }
    }
}
