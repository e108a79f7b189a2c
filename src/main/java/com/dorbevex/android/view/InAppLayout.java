/*
 * Wraps an FAWebView in a CardView to show an in-app campaign, sized and placed according to a
 * DisplayOption. The constructor builds the card, colours it by campaign type, applies size,
 * corners, elevation, gravity and padding, and schedules a close button if the option asks for
 * one. Callers drive the rest: they start entry and exit effects, load the URL, let back presses
 * walk the web history, and save or restore that history across state changes.
 */
package com.dorbevex.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppLayout extends LinearLayout {
    /**
     * Bundle key under which saveState stores the web view's state and restoreState reads it back.
     */
    private static final String KEY_WEB_VIEW_STATE = "EXTRA_WEB_VIEW_HISTORY";
    private DisplayOption mDisplayOption;
    private final FAWebView mWebView;
    /**
     * Becomes true only once the delayed close button has been added to the card.
     */
    private boolean mIsCloseButtonVisible = false;
    private final CurrentCampaignAdapter mCurrentCampaignAdapter;

    public InAppLayout(Context context, boolean isFullScreen, DisplayOption displayOption, CurrentCampaignAdapter currentCampaignAdapter) {
        super(context);
        this.mDisplayOption = displayOption;
        this.mCurrentCampaignAdapter = currentCampaignAdapter;
        this.mWebView = new FAWebView(getContext(), currentCampaignAdapter);
        this.setGravity(displayOption.getPosition());
        // The card is built before the close-button task is posted because that task adds the
        // button to this same card.
        final CardView cardView = createContentView(currentCampaignAdapter.getCampaignInAppType());
        cardView.setCardElevation(displayOption.getCardElevation());
        setupCardView(cardView, isFullScreen, displayOption);
        addView(cardView);

        if (displayOption.hasCloseButton()) {
            // A Handler created this way uses the calling thread's Looper, so the constructor has
            // to run on a thread that has one, such as the main thread; the button then appears
            // after getCloseButtonAppearTime milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CloseButton.createAndAddtoInAppLayout(InAppLayout.this, cardView);
                    mIsCloseButtonVisible = true;
                }
            }, displayOption.getCloseButtonAppearTime());
        }

        // Padding on this outer layout insets the card inside it, working together with the
        // gravity set above.
        setPadding(displayOption.getPaddingLeftInPx(), displayOption.getPaddingTopInPx(),
                displayOption.getPaddingRightInPx(), displayOption.getPaddingBottomInPx());
    }

    public void applyEntryEffect(Context context) {
        Animation animation = this.mDisplayOption.getEntryEffect(context);
        if (animation != null) {
            this.startAnimation(animation);
        }
    }

    /**
     * Returns false when there is no exit effect; the listener is then never called, so the caller
     * has to finish the close itself.
     */
    public boolean applyExitEffect(Context context, Animation.AnimationListener animationListener) {
        Animation animation = this.mDisplayOption.getExitEffect(context);
        if (animation == null) {
            return false;
        }
        animation.setAnimationListener(animationListener);
        this.startAnimation(animation);
        return true;
    }

    private void setupCardView(CardView cardView, boolean isFullScreen, DisplayOption displayOption) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Full screen keeps MATCH_PARENT in both directions and skips the corner radius; otherwise
        // the option's pixel width and height apply, and corner type 0 also sets the radius.
        if (!isFullScreen) {
            params = new LinearLayout.LayoutParams(displayOption.getWidthInPx(), displayOption.getHeightInPx());
            if (displayOption.getCornerType() == 0) {
                cardView.setRadius(displayOption.getCornerRadius());
            }
        }
        cardView.setLayoutParams(params);
    }

    private CardView createContentView(Campaign.CampaignType type) {
        CardView cardView = new CardView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        this.mWebView.setLayoutParams(params);
        // URL campaigns get an opaque white background at every level, and template campaigns are
        // transparent throughout; any other type keeps the default colours.
        if (type.equals(Campaign.CampaignType.IN_APP_URL)) {
            this.mWebView.setBackgroundColor(Color.WHITE);
            cardView.setCardBackgroundColor(Color.WHITE);
            cardView.setBackgroundColor(Color.WHITE);
            this.setBackgroundColor(Color.WHITE);
        } else if (type.equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
            this.mWebView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setBackgroundColor(Color.TRANSPARENT);
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        cardView.addView(this.mWebView);
        return cardView;
    }

    public boolean isCloseButtonVisible() {
        return this.mIsCloseButtonVisible;
    }

    /**
     * Returns true when the back press was consumed by the web history, and false when the caller
     * should handle it.
     */
    public boolean goBackEventually() {
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
            return true;
        }
        return false;
    }

    public CurrentCampaignAdapter getCurrentCampaignAdapter() {
        return this.mCurrentCampaignAdapter;
    }

    public void saveState(Bundle outState) {
        // The web view state goes into a nested bundle so that its keys stay apart from the
        // caller's own.
        Bundle webViewState = new Bundle();
        this.mWebView.saveState(webViewState);
        outState.putBundle(KEY_WEB_VIEW_STATE, webViewState);
    }

    public void restoreState(Bundle savedInstanceState) {
        Bundle webViewState = savedInstanceState.getBundle(KEY_WEB_VIEW_STATE);
        // A bundle without this key, for example one that saveState never wrote to, leaves the web
        // view as it is.
        if (webViewState != null) {
            this.mWebView.restoreState(webViewState);
        }
    }

    public void loadUrl(String url) {
        this.mWebView.loadUrl(url);
    }

}
