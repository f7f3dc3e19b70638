/*
 * Builds and posts the app's system notifications: an update reminder and prompt notifications,
 * all under one shared tag so cancelNotification can remove them by id. Prompt notifications send
 * each user reaction (tap, swipe away, "no thanks", optional positive button) through
 * createActionIntent. That method turns a copy of the caller's intent into a broadcast whose
 * action names the PromptResponse and whose extras carry the notification id. Both show methods
 * assert a background thread before reading resources or loading images.
 */
package com.velnenor.getmore.client.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.Prompt;
import com.velnenor.getmore.client.service.NotificationManager.Receiver;
import com.velnenor.getmore.client.service.PromptResponse;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ThreadUtils;

public class NotificationHelper {

    /**
     * Copies data so the caller's intent is left untouched, then replaces its action with the
     * response name. Because the action takes part in PendingIntent matching while extras do not,
     * the ACCEPT, DISMISS, REJECT and ACCEPT_POSITIVE intents stay distinct, and
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
     */
    private static PendingIntent createActionIntent(Context context, PromptResponse action,
            Intent data, int notificationId) {
        Intent actionIntent = new Intent(data);
        actionIntent.setAction(action.name());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actionIntent.putExtra("notification_key", notificationId);
        return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Parses the text as HTML so its markup shows as styled text in the notification.
     */
    private static Spanned toSpanned(String text) {
        return Html.fromHtml(text);
    }

    /**
     * Must use the same tag as the notify calls below; the update notification is posted with id
     * 1, prompts with the caller's id.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(
                "com.velnenor.getmore.client.notification",
                notificationId);
    }

    /**
     * Must run on a background thread. Posts nothing unless the package is outdated or the update
     * check is overdue. With twoStepsUpdate, the step-one text is used only when both hold;
     * otherwise the step-two text is used.
     */
    public static void showUpdateNotification(Context context, Intent marketIntent,
            boolean outdatedPackage, boolean updateCheckOverdue, boolean twoStepsUpdate) {
        ThreadUtils.assertOnBackgroundThread();
        if (outdatedPackage || updateCheckOverdue) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Resources r = context.getResources();
            String title;
            String message;
            if (twoStepsUpdate) {
                if (outdatedPackage && updateCheckOverdue) {
                    title = r.getString(R.string.notification_update_title_step_one);
                    message = r.getString(R.string.notification_update_message_step_one);
                } else {
                    title = r.getString(R.string.notification_update_title_step_two);
                    message = r.getString(R.string.notification_update_message_step_two);
                }
            } else {
                title = r.getString(R.string.notification_update_title);
                message = r.getString(R.string.notification_update_message);
            }
            // The install action goes through the Receiver broadcast, carrying the market intent
            // and the same id 1 passed to notify below. Tapping the notification body opens the
            // market intent directly as an activity.
            Intent installIntent = new Intent(context, Receiver.class);
            installIntent.putExtra("notification_key", 1);
            installIntent.putExtra("market_key", marketIntent);
            PendingIntent pendingMarketIntent =
                    PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The theme-aware getColor overload needs API level 23 or higher.
            int iconColor = r.getColor(R.color.color_notification_icon, context.getTheme());

            Notification.Builder builder = new Notification.Builder(context)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setColor(iconColor)
                    .setSmallIcon(R.drawable.notification_small)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingMarketIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .addAction(R.drawable.ic_download_notification_update,
                            r.getString(R.string.notification_update_install),
                            PendingIntent.getBroadcast(
                                    context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationManager.notify(
                    "com.velnenor.getmore.client.notification",
                    1,
                    builder.build());
        }
    }

    /**
     * Loads the prompt's images through the content resolver, hence the background-thread check.
     * id becomes both the notification id and the notification_key extra of every action intent,
     * so cancelNotification(context, id) removes this notification.
     */
    public static void showPromptNotification(final Context context, Prompt prompt, Intent data,
            int id) {
        ThreadUtils.assertOnBackgroundThread();
        Logger.logVerbose("Showing app notification for " + prompt);

        Resources r = context.getResources();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int iconColor = r.getColor(R.color.color_notification_icon, context.getTheme());

        // Tapping the body sends ACCEPT, swiping it away sends DISMISS and the first action button
        // sends REJECT; unlike the update notification, auto-cancel is not set.
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setPriority(prompt.priority)
                .setColor(iconColor)
                .setSmallIcon(R.drawable.notification_small)
                .setContentTitle(prompt.title)
                .setContentText(toSpanned(prompt.description))
                .setContentIntent(createActionIntent(context, PromptResponse.ACCEPT, data, id))
                .setDeleteIntent(createActionIntent(context, PromptResponse.DISMISS, data, id))
                .addAction(
                        R.drawable.ic_clear_black_24dp,
                        context.getString(R.string.notification_no_thanks),
                        createActionIntent(context, PromptResponse.REJECT, data, id));

        // A second button appears only when the prompt defines a positive action, and it uses that
        // action's label.
        if (prompt.positive != null) {
            builder.addAction(
                    R.drawable.ic_done_black_24dp,
                    prompt.positive.label,
                    createActionIntent(context, PromptResponse.ACCEPT_POSITIVE, data, id));
        }

        // Style choice: if there is a small image, it becomes the large icon with expanded text.
        // Otherwise a large image, if present, is shown as a big picture with the text as its
        // summary. With neither, only the expanded text is used.
        Bitmap smallImage =
                ImageDbReader.loadBitmap(context.getContentResolver(), prompt.smallImage);
        Spanned text = toSpanned(prompt.description);
        if (smallImage != null) {
            builder.setLargeIcon(smallImage);
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(text);
            builder.setStyle(style);
        } else {
            Bitmap image = ImageDbReader.loadBitmap(context.getContentResolver(), prompt.image);
            if (image != null) {
                Notification.BigPictureStyle bigPictureStyle =
                        new Notification.BigPictureStyle()
                                .bigPicture(image).setSummaryText(text);
                builder.setStyle(bigPictureStyle);
            } else {
                Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(text);
                builder.setStyle(style);
            }
        }

        notificationManager.notify(
                "com.velnenor.getmore.client.notification",
                id,
                builder.build());
    }
}
