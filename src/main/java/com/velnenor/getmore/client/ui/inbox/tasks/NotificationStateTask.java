package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velnenor.getmore.client.database.Banner;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.ui.inbox.InboxViewHolder;
import com.velnenor.getmore.client.util.SystemSettings;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * An AsyncTask that determines whether a notification (or group of notifications) has a visible
 * inbox card and a switch on it, and if so whether the notification is currently enabled or not.
 */
public class NotificationStateTask
        extends AsyncTask<ContentResolver, Void, Boolean> {

    private final String messageName;
    private final PackageManager packageManager;
    private final WeakReference<NotificationStateListener> listenerRef;
    private final int position;
    private final InboxViewHolder holder;
    /**
     * Written in doInBackground and read on the main thread in onPostExecute. It stays false
     * unless a toggle names an allowed setting.
     */
    private volatile boolean enabled;

    /**
     * Constructor
     *
     * @param messageName    The name of the message to check.
     * @param packageManager PackageManager handed to the payload parser.
     */
    public NotificationStateTask(int position, NotificationStateListener listener,
            InboxViewHolder holder, String messageName, PackageManager packageManager) {

        this.position = position;
        this.listenerRef = new WeakReference<>(listener);
        this.holder = holder;
        this.messageName = messageName;
        this.packageManager = packageManager;
    }

    @Override
    protected Boolean doInBackground(ContentResolver... params) {
        // The same resolver serves both the database query and the system settings lookup.
        try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(params[0])) {
            final Cursor notification = dbClient.getDatabase().getMessageTable().queryByName(
                    messageName, new String[]{"data"});
            try (Cursor cursor = notification) {
                // Only the first matching row is examined.
                if (notification.moveToNext()) {
                    final int dataIndex =
                            notification.getColumnIndexOrThrow("data");
                    final TaskPackageResolver resolver =
                            new TaskPackageResolver(this, packageManager);
                    // The resolver leaves template values unrendered. No condition name is passed.
                    final ParsedPayload payload = ParsedPayload.parse(
                            notification.getBlob(dataIndex), resolver, null);
                    final Bundle cardBundle = payload.extension != null
                            ? payload.extension.toBundle() : null;
                    if (cardBundle == null) {
                        //No Inbox Card -> no switch -> no enabled check needed
                        return false;
                    }
                    final Banner card = Banner.fromBundle(cardBundle);
                    if (card.toggle != null) {
                        final String controllingSetting = card.toggle.name;
                        enabled = SystemSettings.isAllowedSetting(controllingSetting);
                        // The result is true only when the setting is both allowed and currently
                        // enabled. An unallowed setting yields false without being read.
                        return enabled && SystemSettings.isSettingEnabled(params[0],
                                controllingSetting);
                    }
                }
                //No switch -> no enabled check needed
                return false;
            }
        } catch (SQLiteException | TemplateException | IOException e) {
            //No data -> no switch -> no enabled check needed
            return false;
        }
    }

    /**
     * The name of the message requested.
     *
     * @return The message name.
     */
    public String getMessageName() {
        return messageName;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        final NotificationStateListener listener = listenerRef.get();
        if (listener != null) {
            // Neither cancellation nor a destroyed host is checked here. The position tells the
            // listener which card the result belongs to, since the holder may have been recycled.
            listener.onNotificationStateChecked(position, holder, enabled, result);
        }
    }
}
