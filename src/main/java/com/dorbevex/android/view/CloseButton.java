/*
 * Adds a close icon to the top-right corner of an in-app card: a static helper builds an
 * ImageView, wraps it in a full-width RelativeLayout and appends that wrapper to the card.
 * Clicking the icon asks the layout's CurrentCampaignAdapter to close the campaign, but only when
 * the layout's context is an Activity.
 */
package com.dorbevex.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.R;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class CloseButton {
    /**
     * Private constructor: the class only offers static helpers.
     */
    private CloseButton() {
    }

    static void createAndAddtoInAppLayout(final InAppLayout inAppLayout, final CardView cardView) {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // With any context other than an Activity, the click does nothing.
                if (inAppLayout.getContext() instanceof Activity) {
                    CurrentCampaignAdapter currentCampaignAdapter = inAppLayout.getCurrentCampaignAdapter();
                    currentCampaignAdapter.onClose();
                }
            }
        };
        createAndAddCloseButton(cardView, listener);
    }

    private static void createAndAddCloseButton(ViewGroup viewGroup, View.OnClickListener listener) {
        ImageView closeButton = createCloseButton(viewGroup.getContext(), listener);
        addCloseButton(viewGroup, closeButton);
    }

    private static ImageView createCloseButton(Context context, View.OnClickListener listener) {
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        // The two parent rules below pin the icon to the top right, and such rules only take
        // effect inside a RelativeLayout, which is why the icon gets its own wrapper instead of
        // being added to the card directly.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(relativeLayoutParams);
        closeButton.setOnClickListener(listener);
        // Every icon made here shares the same id, R.id.button.
        closeButton.setId(R.id.button);
        return closeButton;
    }

    private static void addCloseButton(ViewGroup viewGroup, ImageView closeButton) {
        RelativeLayout relativeLayout = new RelativeLayout(closeButton.getContext());
        // The wrapper spans the card's width (FILL_PARENT is the older name of MATCH_PARENT) and
        // is only as tall as the icon.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.addView(closeButton);
        viewGroup.addView(relativeLayout, layoutParams);
    }
}
