/*
 * Builds a native alert from a ClassicCampaign inside a DialogActivity, using the in_app_dialog
 * layout. It shows the title, the text, a dismiss button that finishes the activity, and up to two
 * of the campaign's custom buttons, each of which reports its CampaignButton back to the activity
 * when tapped. Custom buttons beyond the first two are not shown.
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
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.ArrayList;
import java.util.List;

public class NativeInAppView extends LinearLayout {

    public NativeInAppView(final DialogActivity activity, final ClassicCampaign campaign) {
        super(activity);
        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.in_app_dialog, this, true);

        // Inflate Views
        AppCompatTextView title = (AppCompatTextView) this.findViewById(R.id.dialog_title);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setText(campaign.getTitle());

        AppCompatTextView textView = (AppCompatTextView) this.findViewById(R.id.content_view);
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.layout_button_containter);
        textView.setText(campaign.getText());
        // The list is read for its size and entries without a null check; an empty list shows only
        // the dismiss button.
        List<CampaignButton> customButtons = campaign.getCampaignButtons();
        int size = customButtons.size();
        // With zero or one custom button, at most two buttons sit side by side; with two or more
        // they stack vertically. For example, a size of 2 shows dismiss plus both custom buttons
        // in a vertical stack.
        buttonLayout.setOrientation(size <= 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        Button dismiss = (Button) this.findViewById(R.id.button1);
        dismiss.setVisibility(View.VISIBLE);
        dismiss.setText(campaign.getDismissButtonText());
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Only button2 and button3 can hold custom buttons, which is why the loop stops at two.
        List<Button> buttonViews = new ArrayList<>();
        buttonViews.add((Button) this.findViewById(R.id.button2));
        buttonViews.add((Button) this.findViewById(R.id.button3));

        // Max buttons = 3 (Dismiss + 2 custom buttons)
        for (int index=0; index < Math.min(size, 2); index++) {
            // Custom index 0 fills button2 and index 1 fills button3; with a size of 5, only the
            // first two campaign buttons appear.
            Button button = buttonViews.get(index);
            button.setVisibility(View.VISIBLE);
            // A separate final variable per iteration makes each listener report its own button
            // rather than a shared loop value.
            final CampaignButton campaignButton = customButtons.get(index);
            button.setText(campaignButton.getText());

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onNativeAlertCustomButtonTapped(campaignButton);
                }
            });
        }
    }
}
