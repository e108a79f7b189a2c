/*
 * Gives the default reactions to taps on push and in-app messages: a non-blank deep link is opened
 * with ACTION_VIEW, otherwise the app's launcher activity starts. Message extras are copied onto
 * the intent as string extras in both paths. Action identifiers and the in-app redirection value
 * are not used. If the link cannot be started, the handler falls back to the launcher activity.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;

import java.util.Map;

public class DefaultMessageHandler implements MessageHandler
{
    @Override
    public void onPushMessageClicked(Context context, String deepLinkUrl, Map<String, String> extras)
    {
        // trim makes a whitespace-only link count as absent, so "  " opens the main activity.
        if(deepLinkUrl != null && deepLinkUrl.trim().length() != 0)
        {
            launchURL(context, deepLinkUrl, extras);
        }
        else
        {
            launchMainActivity(context, extras);
        }
    }

    @Override
    public void onPushMessageClicked(Context context, Map<String, String> extras, String actionIdentifier)
    {
        // The action identifier is ignored; this overload always opens the main activity.
        launchMainActivity(context, extras);
    }

    @Override
    public void onPushMessageClicked(Context context, String deepLinkUrl, Map<String, String> extras, String actionIdentifier)
    {
        if(deepLinkUrl != null && deepLinkUrl.trim().length() != 0)
        {
            launchURL(context, deepLinkUrl, extras);
        }
        else
        {
            launchMainActivity(context, extras);
        }
    }

    @Override
    public void onPushMessageClicked(Context context, Map<String, String> extras)
    {
        launchMainActivity(context, extras);
    }

    @Override
    public void onInAppMessageClicked(Context context, String redirection, Map<String, String> extras)
    {
        // The redirection value is ignored; in-app clicks always open the main activity with the
        // extras.
        launchMainActivity(context, extras);
    }

    /**
     * Leaves the builder untouched, so notifications keep whatever the caller already set.
     */
    @Override
    public void onPushMessageNotificationBuilding(Context context, NorleNor.NotificationBuilder notificationBuilder, NorleNor.Message message) {}

    private void launchMainActivity(Context context, Map<String, String> userData)
    {
        PackageManager packageManager = context.getPackageManager();
        // Null when the package has no launcher activity. Then nothing starts and the extras are
        // dropped.
        Intent mainIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if(mainIntent == null)
        {
            return;
        }

        // userData must be non-null, since its entries are iterated directly.
        for(Map.Entry<String, String> entry : userData.entrySet())
        {
            mainIntent.putExtra(entry.getKey(), entry.getValue());
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required to start an activity from a Context that is not an Activity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }

    private void launchURL(Context context, String deepLinkUrl, Map<String, String> userData)
    {
        try
        {
            Intent intentRedirection = new Intent();
            // Uri.parse does not validate the link. A link no app can handle fails at
            // startActivity and lands in the catch below.
            intentRedirection.setData(Uri.parse(deepLinkUrl));
            intentRedirection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentRedirection.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for(Map.Entry<String, String> entry : userData.entrySet())
            {
                intentRedirection.putExtra(entry.getKey(), entry.getValue());
            }
            intentRedirection.setAction(Intent.ACTION_VIEW);
            context.startActivity(intentRedirection);
        }
        catch (Exception e)
        {
            // Any failure in building or starting the view intent falls back to the main activity
            // with the same extras.
            launchMainActivity(context, userData);
        }
    }
}
