/*
 * Applies a notification style to a builder from PushData's title and message and an optional
 * bitmap. On Android N and later it fills custom RemoteViews layouts for the collapsed and
 * expanded views, in an image or text variant, under DecoratedCustomViewStyle. Earlier versions
 * get BigPictureStyle or BigTextStyle instead. isTextOnly and hasImage both depend only on whether
 * the attachment is empty, so they always return opposite values.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.PushData;

class NotificationDisplayer
{
    private final PushData pushData;
    private final Context context;

    public NotificationDisplayer(PushData pushData, Context context)
    {
        this.pushData = pushData;
        this.context = context;
    }

    public void updateBuilder(NorleNor.NotificationBuilder builder, Bitmap bitmap)
    {
        // Custom layouts are used only on API 24 and later; the else branch keeps older devices on
        // the built-in styles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            RemoteViews notificationLayout;
            RemoteViews notificationLayoutExpanded;
            // The layout choice depends only on the bitmap argument, not on hasImage, so a null
            // bitmap gives the text layouts even when an attachment is set.
            if (bitmap != null)
            {
                notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_image_normal_layout);
                notificationLayoutExpanded = new RemoteViews(context.getPackageName(), R.layout.notification_image_expanded_layout);

                // Both image layouts use the same view id, so one bitmap fills both.
                notificationLayout.setImageViewBitmap(R.id.notification_image, bitmap);
                notificationLayoutExpanded.setImageViewBitmap(R.id.notification_image, bitmap);
            }
            else
            {
                notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_text_normal_layout);
                notificationLayoutExpanded = new RemoteViews(context.getPackageName(), R.layout.notification_text_expanded_layout);
            }

            notificationLayout.setTextViewText(R.id.notification_title, pushData.getTitle());
            notificationLayout.setTextViewText(R.id.notification_info, pushData.getMessage());

            // The expanded layout has its own title and info ids, separate from the collapsed
            // ones.
            notificationLayoutExpanded.setTextViewText(R.id.notification_title_expanded, pushData.getTitle());
            notificationLayoutExpanded.setTextViewText(R.id.notification_info_expanded, pushData.getMessage());

            // The decorated style keeps the system header, icon and actions around the custom
            // content set on the next two lines.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomBigContentView(notificationLayoutExpanded);
            builder.setCustomContentView(notificationLayout);
        } else {
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                // The message becomes the summary line shown with the picture when expanded.
                bigPictureStyle.setSummaryText(pushData.getMessage());
                bigPictureStyle.bigPicture(bitmap);

                builder.setStyle(bigPictureStyle);
            } else {
                // Shows the full message text when the notification is expanded.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(pushData.getMessage());

                builder.setStyle(bigTextStyle);
            }
        }
    }

    public boolean isTextOnly()
    {
        // A null or empty attachment counts as text only; hasImage is the exact negation.
        return TextUtils.isEmpty(pushData.getAttachment());
    }

    public boolean hasImage()
    {
        return !TextUtils.isEmpty(pushData.getAttachment());
    }
}
