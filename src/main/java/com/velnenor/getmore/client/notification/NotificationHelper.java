/*
 * Reads a stored message by name on a background thread and shows it as a prompt notification. It
 * also offers two helpers that reset message conditions or clear user data through a content
 * provider client. The message blob is parsed with a resolver whose render leaves keys unchanged.
 * When a prompt results, an intent aimed at the service's Receiver carries the name and the
 * prompt's actions. Each entry point asserts it is off the main thread before touching storage.
 */
package com.velnenor.getmore.client.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.Prompt;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.util.ThreadUtils;

import java.io.IOException;

public class NotificationHelper {

    /**
     * True for any build type other than "user", for example "userdebug" or "eng".
     */
    public static final boolean DEBUG_BUILD = !Build.TYPE.equals("user");


    /**
     * Shows a prompt. To be called from a background thread.
     * @param context the context to use
     * @param dbHelper to use for the internal database
     * @param name called back with for user-triggered actions.
     * @throws TemplateException on invalid templates
     * @throws IOException when things has gone wrong
     */
    public static void showNotification(
            final Context context,
            final DatabaseHelper dbHelper,
            final String name)
            throws TemplateException, IOException {
        ThreadUtils.assertOnBackgroundThread();
        try (final Cursor cursor =
             dbHelper.getMessageTable().queryByName(name, new String[] { "data" })) {
            final int columnIndex = cursor.getColumnIndexOrThrow("data");
            // Only the first matching row is used. If there is no row, nothing is shown.
            if (cursor.moveToNext()) {
                final byte[] data = cursor.getBlob(columnIndex);
                final PackageResolver resolver =
                        new PackageResolver(context.getPackageManager());
                final Prompt intelligence =
                        ParsedPayload.parse(data, resolver, null).intelligence;

                // A payload without a prompt shows no notification.
                if (intelligence != null) {
                    final Intent action = new Intent(
                            context,
                            com.velnenor.getmore.client.service.NotificationManager.Receiver
                                    .class);

                    // Setting the name as the data URI makes intents for different names unequal
                    // under Intent.filterEquals, not just their extras.
                    action.setData(Uri.parse(name));
                    action.putExtra("name", name);
                    if (intelligence.action != null) {
                        action.putExtra("action", intelligence.action);
                    }
                    if (intelligence.positive != null) {
                        // Only the positive action's action field is forwarded, not the whole
                        // object.
                        action.putExtra("positiveAction", intelligence.positive.action);
                    }

                    com.velnenor.getmore.client.ui.NotificationHelper.showPromptNotification(
                            context, intelligence, action, 0);
                }
            }
        }
    }

    public static void resetConditions(final ContentResolver contentResolver) {
        ThreadUtils.assertOnBackgroundThread();

        // The client is closed when the block exits, even if resetting throws.
        try (ProviderDatabaseClient client = new ProviderDatabaseClient(contentResolver)) {
            client.getDatabase().getMessageTable().resetConditions();
        }
    }

    /**
     * Like resetConditions, this closes the provider client when the block exits, even if clearing
     * throws.
     */
    public static void clearUserData(final ContentResolver contentResolver) {
        ThreadUtils.assertOnBackgroundThread();

        try (ProviderDatabaseClient client = new ProviderDatabaseClient(contentResolver)) {
            client.getDatabase().getUserTable().clearUser();
        }
    }
}
