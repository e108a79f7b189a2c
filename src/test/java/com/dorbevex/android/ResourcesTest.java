package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void inAppDialogInflatesWithTheViewsTheCodeCasts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.in_app_dialog, root, true);

        assertTrue(root.findViewById(R.id.dialog_title) instanceof AppCompatTextView);
        assertTrue(root.findViewById(R.id.content_view) instanceof AppCompatTextView);
        assertTrue(root.findViewById(R.id.layout_button_containter) instanceof LinearLayout);
        assertEquals(View.GONE, root.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.button3).getVisibility());
    }
}
