/*
 * Turns queued prompt messages into status-bar notifications and applies the user's response to
 * them. processQueuedNotifications picks the first pending message whose payload parses into a
 * prompt. It records that message as shown in settings, the user table and history, then posts it
 * with an intent aimed at Receiver. When the user acts, Receiver forwards notification keys 0 and
 * 2 to NotificationService, which opens the provider database and calls handleAction; key 1
 * launches an external activity carried inside the intent. handleAction updates accept and reject
 * counts, per message and overall, and may open opt-out, tip card or action screens.
 */
package com.velnenor.getmore.client.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.Bundleable;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.FeedbackStore;
import com.velnenor.getmore.client.database.HistoryOps;
import com.velnenor.getmore.client.database.HistoryTable;
import com.velnenor.getmore.client.database.NotificationStats;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.Prompt;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.database.UserStore;
import com.velnenor.getmore.client.intelligence.action.ActionRunner;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.ui.NotificationHelper;
import com.velnenor.getmore.client.ui.TipCardActivity;
import com.velnenor.getmore.client.ui.optOut.OptOutActivity;
import com.velnenor.getmore.client.ui.optOut.OptOutMode;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.RecentActionChecker;
import com.velnenor.getmore.client.util.StateException;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.client.util.TriggerScore;

import java.io.IOException;

/**
 * Handles notifications and their related actions.
 */
public class NotificationManager {

    /**
     * Threshold that doubles with each accept: initialDelay × 2^count. For example, initialDelay 3
     * and count 2 give 4 × 3 = 12.
     */
    private static int backoffDelay(int initialDelay, int count) {
        return (int) Math.pow(2, count) * initialDelay;
    }

    private static Intent createReceiverIntent(final Context context, final Prompt prompt, final String messageName, final long time) {
        final Intent receiverIntent = new Intent(context, Receiver.class);
        // Set a unique intent id to be able to separate pending intents with different extras.
        receiverIntent.setData(Uri.parse(messageName));
        // Copy values from the intelligence bundle to the intent to not lose them.
        receiverIntent.putExtra("name", messageName);
        // The timestamp is the history key. handleAction passes it to HistoryOps to update the row
        // inserted when the notification was shown. For info notifications it is -1.
        receiverIntent.putExtra("timestamp", time);
        if (prompt.action != null) {
            receiverIntent.putExtra("action", prompt.action);
        }
        if (prompt.positive != null) {
            receiverIntent.putExtra("positiveAction", prompt.positive.action);
        }
        return receiverIntent;
    }

    /**
     * PromptResponse.valueOf throws IllegalArgumentException for an unknown action name and
     * NullPointerException for a null one, so the action must be one of the enum constant names.
     * The showing name is cleared first, so it ends up empty even if a later step fails.
     */
    public static void handleAction(final Context context, final UserStore users, final HistoryTable history, final AppSettings settings, final String action, final Bundle args) throws InterruptedException {
        ThreadUtils.assertOnBackgroundThread();

        // The notification (or tip) has been handled in some way, clear the active
        // notification name.
        settings.setNotificationShowingName("");

        // Read values into variables for easier access.
        final String messageName = args.getString("name");
        // Missing extras come back as null, or as 0 for the timestamp. Whether prompt and
        // positivePrompt are null decides whether an action is run.
        final String prompt = args.getString("action");
        final String positivePrompt = args.getString("positiveAction");
        final String title = args.getString("title");
        final long time = args.getLong("timestamp");
        final Bundle card = args.getBundle("card");
        final PromptResponse promptResponse = PromptResponse.valueOf(action);
        String logAction = action;
        // Decides whether ACTION_CLOSE_SYSTEM_DIALOGS is broadcast at the end. A dismiss, or a
        // reject that opens no screen, leaves the status bar as it is.
        boolean clear = true;
        // A dismiss following a recent system UI action is logged as clearing all notifications.
        if (promptResponse == PromptResponse.DISMISS && RecentActionChecker.hasRecentSysuiAction(context)) {
            logAction = "CLEAR_ALL";
        }

        // Only the logged name changes to CLEAR_ALL; the switch below still handles the response
        // as a dismiss.
        UserEvents.logNotificationAction(messageName, logAction, TriggerScore.hoursSince(time));
        switch (promptResponse) {
            case DISMISS:
                clear = false;
                NotificationStats.setState(users, messageName, "dismissed");
                HistoryOps.setNotificationState(history, "dismissed", time);
                break;
            case REJECT:
                NotificationStats.setState(users, messageName, "rejected");
                HistoryOps.setNotificationState(history, "rejected", time);

                // rejectCount is the overall count across all messages. rejected is this message's
                // own reject count, and accepted is its opt-in count, which raises the per-message
                // threshold.
                final int rejectCount = settings.getNotificationRejects() + 1;
                settings.setNotificationRejects(rejectCount);
                final int rejected = NotificationStats.incrementRejects(users, messageName);
                final int accepted = NotificationStats.readCount(users, messageName, "notification_opt_ins");

                final Resources res = context.getResources();
                final int optOutTipStart = res.getInteger(R.integer.notification_reject_count_opt_out_tip);
                final int optOutStart = res.getInteger(R.integer.notification_reject_count_opt_out);

                // The overall threshold is checked first and opens the feedback opt-out. Otherwise
                // the per-message threshold doubles with each opt-in. With a tip start of 2 and 1
                // accept, the message needs 4 rejects; its reject count is then reset to 0 and the
                // stop-receiving screen is shown.
                if (rejectCount >= optOutStart) {
                    context.startActivity(OptOutActivity.createIntent(context, OptOutMode.FEEDBACK));
                } else if (rejected >= backoffDelay(optOutTipStart, accepted)) {
                    users.putValue("message", messageName, "notification_rejects", "0");
                    context.startActivity(OptOutActivity.createIntent(context, OptOutMode.STOP_RECEIVING, messageName, title));
                } else {
                    clear = false;
                }

                // Reset accepted notification count.
                settings.setNotificationAccepts(0);
                break;
            case ACCEPT:
                // Runs the message's action if it has one; otherwise opens its tip card with the
                // stored card bundle. Both the overall reject count and this message's reject
                // count are then reset.
                HistoryOps.setState(history, time);
                NotificationStats.setState(users, messageName, "accepted");
                HistoryOps.setNotificationState(history, "accepted", time);
                if (prompt != null) {
                    ActionRunner.run(context, messageName, prompt);
                } else {
                    context.startActivity(TipCardActivity.createIntent(context, messageName, card, TipCardActivity.createExtras(false, true, FeedbackStore.hasFeedback(users, messageName)), true));
                }
                // Reset rejected notification count.
                settings.setNotificationRejects(0);
                users.putValue("message", messageName, "notification_rejects", "0");

                // Note the number of accepted notifications in total.
                settings.setNotificationAccepts(settings.getNotificationAccepts() + 1);

                break;
            // Works like ACCEPT but runs the positive action, and opens no tip card when there is
            // no positive action.
            case ACCEPT_POSITIVE:
                HistoryOps.setState(history, time);
                NotificationStats.setState(users, messageName, "accepted_positive");
                HistoryOps.setNotificationState(history, "accepted_positive", time);
                if (positivePrompt != null) {
                    ActionRunner.run(context, messageName, positivePrompt);
                }

                // Reset rejected notification count.
                settings.setNotificationRejects(0);
                users.putValue("message", messageName, "notification_rejects", "0");

                // Note the number of accepted notifications in total.
                settings.setNotificationAccepts(settings.getNotificationAccepts() + 1);

                break;
            default:
                break;
        }

        if (clear) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Close status bar etc:
        }
    }

    /**
     * Shows at most one notification per call. Non-info notifications are held back until a
     * minimum interval, set in resources, has passed since the last shown time. Info notifications
     * skip that interval, record no time or history row, and use notification key 2 instead of 0.
     */
    public static void processQueuedNotifications(final Context context, final DatabaseHelper dbHelper, final AppSettings settings) {
        ThreadUtils.assertOnBackgroundThread();
        String name = null;
        String type = null;
        Prompt intelligence = null;
        Bundle extension = null;
        String image = null;

        // Fetch the first message in the list that is ready to be shown to check
        // which message should potentially be shown to the user.
        Cursor pendingNotifications = null;
        String conditionData = null;
        try {
            pendingNotifications = NotificationStats.queryPending(dbHelper);
            final int nameIndex = pendingNotifications.getColumnIndexOrThrow("name");
            final int conditionDataIndex = pendingNotifications.getColumnIndexOrThrow("condition_data");
            final int dataIndex = pendingNotifications.getColumnIndexOrThrow("data");
            final int typeIndex = pendingNotifications.getColumnIndexOrThrow("type");
            final TemplateParser parser = new TemplateParser(context.getPackageManager());
            // Stops at the first row whose payload yields a prompt. Rows that fail to parse are
            // logged and skipped, and rows without a prompt are skipped silently. When
            // intelligence is set, name, type and conditionData belong to the chosen row; after a
            // full scan they hold the last row's values but go unused.
            while (pendingNotifications.moveToNext()) {
                name = pendingNotifications.getString(nameIndex);
                // condition_data may be NULL; a null value is passed to the parser and stored in
                // history as is.
                conditionData = pendingNotifications.isNull(conditionDataIndex) ? null : pendingNotifications.getString(conditionDataIndex);
                type = pendingNotifications.getString(typeIndex);
                try {
                    final ParsedPayload parsedPayload = ParsedPayload.parse(pendingNotifications.getBlob(dataIndex), parser, conditionData);
                    if (parsedPayload.intelligence != null) {
                        intelligence = parsedPayload.intelligence;
                        if (parsedPayload.extension != null) {
                            final Bundleable bundleable = parsedPayload.extension;
                            extension = bundleable.toBundle();
                            image = parsedPayload.extension.getImage();
                        }
                        // The extension's image takes precedence, and the prompt's image is the
                        // fallback.
                        if (image == null) {
                            image = intelligence.image;
                        }
                        break;
                    }
                } catch (IOException | TemplateException e) {
                    BugEvents.logBugContent(name + ": processQueuedNotifications: " + e);
                }
            }
        } finally {
            // Closed on every path, including when queryPending or a column lookup throws.
            if (pendingNotifications != null) {
                pendingNotifications.close();
            }
        }

        // With nothing to show, both keys used below, 0 and 2, are cancelled and the showing name
        // is cleared. A later call therefore does not treat a message as repeated.
        if (intelligence == null) {

            // There are no notifications to be shown.
            NotificationHelper.cancelNotification(context, 0);
            NotificationHelper.cancelNotification(context, 2);
            settings.setNotificationShowingName("");

        } else {

            final HistoryTable historyTable = dbHelper.getHistoryTable();

            // Prepare to show the notification.
            final long lastTime = settings.getNotificationLastShown();
            // repeated means this message is already the one showing. It is never true before any
            // non-info notification has been shown, because lastTime is 0 until then.
            final boolean repeated = lastTime != 0 && name.equals(settings.getNotificationShowingName());
            final long now;

            // Info notifications keep no timestamp: now is -1, the last shown time is not updated,
            // and no history row is inserted. The shown event is logged only when the message is
            // not already showing.
            if (TextUtils.equals(type, "info")) {
                if (!repeated) {
                    settings.setNotificationShowingName(name);
                    UserEvents.logNotificationShown(name,
                            NotificationStats.recordShown(dbHelper.getUserTable(), name),
                            lastTime > 0 ? TriggerScore.daysSince(lastTime) : -1,
                            TriggerScore.computeTriggerScoreFromResources(settings, context.getResources()),
                            HistoryOps.countMessages(historyTable));
                }
                now = -1;
                final Intent receiverIntent = createReceiverIntent(context, intelligence, name, now);
                NotificationHelper.showPromptNotification(context, intelligence, receiverIntent, 2);
            } else {
                final long duration = context.getResources().getInteger(R.integer.notification_min_show_interval_hours);
                final long delta = TriggerScore.hoursSince(lastTime);
                // Skips while the last non-info notification is newer than the minimum interval.
                // For example, with a 24-hour interval and a delta of 5, the queue waits. A
                // negative delta does not skip.
                if (delta >= 0 && delta < duration) {
                    Logger.logVerbose("Notification was shown " + delta + " hours ago, skipping unconsumed notifications until " + duration + " hours have passed.");
                } else {

                    // A new message stamps the current time into settings and history. A repeated
                    // one reuses lastTime, so its receiver intent still carries the timestamp of
                    // its original history row.
                    if (!repeated) {
                        // Record the time and name of the notification about to be shown.
                        now = System.currentTimeMillis();
                        settings.setNotificationLastShown(now);
                        settings.setNotificationShowingName(name);
                        final int shown = NotificationStats.recordShown(dbHelper.getUserTable(), name);
                        HistoryOps.insertHistory(historyTable, now, name, image, conditionData, intelligence.title);
                        UserEvents.logNotificationShown(name,
                                shown,
                                lastTime > 0 ? TriggerScore.daysSince(lastTime) : -1,
                                TriggerScore.computeTriggerScoreFromResources(settings, context.getResources()),
                                HistoryOps.countMessages(historyTable));
                    } else {
                        now = lastTime;
                    }

                    // Set up an intent and show the notification to the user.
                    final Intent receiverIntent = createReceiverIntent(context, intelligence, name, now);
                    // Only non-info notifications carry the card bundle, which ACCEPT passes to
                    // the tip card when there is no action.
                    if (extension != null) {
                        receiverIntent.putExtra("card", extension);
                    }
                    NotificationHelper.showPromptNotification(context, intelligence, receiverIntent, 0);
                }
            }
        }
    }

    /**
     * Handles actions taken on notifications in the background.
     */
    public static class NotificationService extends IntentService {

        public NotificationService() {
            super("NotificationService");
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            ThreadUtils.assertOnBackgroundThread();
            // IntentService calls onHandleIntent on its worker thread, one intent at a time. The
            // provider client is closed by try-with-resources once handling ends or fails.
            try (final ProviderDatabaseClient client = new ProviderDatabaseClient(getContentResolver())) {
                final DatabaseHelper dbHelper = client.getDatabase();
                final AppSettings settings = new AppSettings(dbHelper);
                final Bundle args = intent.getExtras();
                // The extras carry the fields written by createReceiverIntent, and the intent's
                // action is passed on as the PromptResponse name.
                if (args != null) {
                    NotificationManager.handleAction(this, dbHelper.getUserTable(), dbHelper.getHistoryTable(), settings, intent.getAction(), args);
                } else {
                    Logger.logWarning("Bundle in NotificationService == null ");
                }
            } catch (InterruptedException e) {
                Logger.logWarning("NotificationService: Thread interrupted, stopping service...");
            } catch (StateException e) {
                BugEvents.logCriticalBug("NotificationService: PANIC: " + e);
            } catch (SQLiteException e) {
                Logger.logWarning("NotificationService: Failed to access database: " + e);
            }

        }
    }

    /**
     * Receives notification actions and forwards them to the matching handler.
     */
    public static class Receiver extends BroadcastReceiver {

        /**
         * True only when an activity resolves for the intent and that activity belongs to this
         * app's package.
         */
        private static boolean targetsOwnPackage(final Context context, final Intent target) {
            final ComponentName component = target.resolveActivity(context.getPackageManager());
            return component != null && context.getPackageName().equals(component.getPackageName());
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A value of -1 stands for a missing key. Such intents are ignored entirely, and no
            // notification is cancelled.
            final int notificationKey = intent.getIntExtra("notification_key", -1);
            if (notificationKey != -1) {
                final Intent notificationIntent;
                switch (notificationKey) {
                    case 0:
                    case 2:
                        // Keys 0 and 2 retarget the same intent to NotificationService, keeping
                        // its action and extras, so the database work runs off the main thread.
                        intent.setClass(context, NotificationService.class);
                        context.startService(intent);
                        break;
                    case 1:
                        // Key 1 carries a nested intent to launch. Its selector and URI-permission
                        // grant flags are cleared first, so launching it passes none of those
                        // grants. It is started only if it resolves to an activity outside this
                        // package.
                        notificationIntent = intent.getParcelableExtra("market_key");
                        if (notificationIntent != null) {
                            notificationIntent.setSelector(null);
                            notificationIntent.setFlags(notificationIntent.getFlags()
                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        }
                        if (notificationIntent != null
                                && notificationIntent.resolveActivity(context.getPackageManager()) != null
                                && !targetsOwnPackage(context, notificationIntent)) {
                            context.startActivity(notificationIntent);
                            // Close status bar etc:
                            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        }
                        break;
                    default:
                        break;
                }
                // Every key other than -1, including unknown ones, cancels the notification with
                // that key once handling is done.
                NotificationHelper.cancelNotification(context, notificationKey);
            }
        }
    }
}
