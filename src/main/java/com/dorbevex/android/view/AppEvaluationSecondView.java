/*
 * Builds the second step of an evaluation dialog inside a DialogActivity, filling the shared
 * in_app_dialog layout with either the positive or the negative texts of an EvaluationCampaign.
 * The DialogView argument picks the branch: the positive screen shows a dismiss button and a rate
 * button that hands the campaign back to the activity, while the negative screen shows only a
 * close button. Every dismiss or close button just finishes the activity, so this view keeps no
 * state of its own.
 */
package com.dorbevex.android.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;

public class AppEvaluationSecondView extends LinearLayout {
    public AppEvaluationSecondView(final DialogActivity activity, final EvaluationCampaign
            campaign, DialogActivity.DialogView view) {
        super(activity);

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Attaching the inflated layout to this view (third argument true) is what lets the
        // findViewById calls below resolve against it.
        inflater.inflate(R.layout.in_app_dialog, this, true);

        // Inflate Views
        AppCompatTextView title = (AppCompatTextView) this.findViewById(R.id.dialog_title);
        AppCompatTextView textView = (AppCompatTextView) this.findViewById(R.id.content_view);
        LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.layout_button_containter);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // If view matches neither POSITIVE nor NEGATIVE, no text or listener is set and no button
        // is made visible by this constructor.
        if(view.equals(DialogActivity.DialogView.POSITIVE)) {
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setText(campaign.getPosTitle());

            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textView.setText(campaign.getPosContents());

            // Only button1 and button2 are made visible on this screen; button3 keeps whatever
            // visibility the layout gives it.
            Button dismiss = (Button) this.findViewById(R.id.button1);
            dismiss.setVisibility(View.VISIBLE);
            dismiss.setText(campaign.getPosDismiss());
            dismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

            Button rate = (Button) this.findViewById(R.id.button2);
            rate.setVisibility(View.VISIBLE);
            rate.setText(campaign.getPosRate());
            rate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // What rating means is left to the activity, which receives the same campaign
                    // that filled the texts.
                    activity.onEvaluationRateButtonTapped(campaign);
                }
            });
        }
        else if (view.equals(DialogActivity.DialogView.NEGATIVE)) {
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setText(campaign.getNegTitle());

            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textView.setText(campaign.getNegContents());

            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Only button1 is made visible here, so the negative screen offers a single way out:
            // closing the activity.
            Button close = (Button) this.findViewById(R.id.button1);
            close.setVisibility(View.VISIBLE);
            close.setText(campaign.getNegDismiss());
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

}
