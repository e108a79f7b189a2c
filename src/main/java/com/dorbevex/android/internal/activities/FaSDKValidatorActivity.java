/*
 * On creation it hands this activity to InstallationChecker to show the SDK validator dialog, then
 * calls showValidatorAtStart(false) and logs the creation; it keeps no state of its own.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;

public class FaSDKValidatorActivity extends Activity {

    private static final Ln logger = new Ln(FaSDKValidatorActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(50, 50, 50, 50);
        linearLayout.setGravity(Gravity.CENTER);

        InstallationChecker.displaySDKValidatorDialog(this);
        InstallationChecker.showValidatorAtStart(false);

        logger.d("FaSDKValidatorActivity #onCreate");

    }

}
