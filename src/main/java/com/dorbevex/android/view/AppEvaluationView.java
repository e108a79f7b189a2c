/*
 * Builds the first evaluation dialog screen from an EvaluationCampaign's global texts, using the
 * same in_app_dialog layout with three buttons. Each button forwards to the owning DialogActivity:
 * the positive and negative buttons report the tap together with the campaign, while the later
 * button only finishes the activity.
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

public class AppEvaluationView extends LinearLayout {

    public AppEvaluationView(final DialogActivity activity, final EvaluationCampaign campaign) {
        super(activity);

        //Inflate layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.in_app_dialog, this, true);

        // Inflate Views
        AppCompatTextView title = (AppCompatTextView) this.findViewById(R.id.dialog_title);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setText(campaign.getGlobalTitle());

        AppCompatTextView textView = (AppCompatTextView) this.findViewById(R.id.content_view);
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.layout_button_containter);
        textView.setText(campaign.getGlobalContents());
        // Vertical orientation stacks the three visible buttons, unlike the horizontal arrangement
        // used on the second screen.
        buttonLayout.setOrientation(LinearLayout.VERTICAL);

        // The buttons are filled in button3, button2, button1 order; this order does not change
        // their on-screen position, which comes from the layout.
        Button later = (Button) this.findViewById(R.id.button3);
        later.setVisibility(View.VISIBLE);
        later.setText(campaign.getGlobalDismiss());
        later.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        Button leave = (Button) this.findViewById(R.id.button2);
        leave.setVisibility(View.VISIBLE);
        leave.setText(campaign.getGlobalNeg());
        leave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity decides what follows a negative answer; this view only passes the
                // campaign along.
                activity.onEvaluationNegativeButtonTapped(campaign);
            }
        });

        Button enjoy = (Button) this.findViewById(R.id.button1);
        enjoy.setVisibility(View.VISIBLE);
        enjoy.setText(campaign.getGlobalPos());
        enjoy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onEvaluationPositiveButtonTapped(campaign);
            }
        });
    }
}
