/*
 * Exercises the app's background entry points (timer alarm, notification actions, update check,
 * scheduled jobs, boot and wake-up, package and locale changes, account-service broadcasts, backup
 * and analytics) the way the system would reach them. Each test sends a broadcast, starts a job or
 * fires a pending intent. It then calls Device.settle and Device.runServices to drain posted work
 * and started services before it checks the database, notification manager, alarm manager or job
 * scheduler. Sync tests use a CloudServer rooted in the temporary folder, which records each
 * request path and the analytics and diagnostics uploads it receives.
 */
package com.velnenor.getmore.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.database.Cursor;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.app.GetMoreBackupAgent;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.NotificationStats;
import com.velnenor.getmore.client.intelligence.condition.model.TimerCondition;
import com.velnenor.getmore.client.ui.TipCardActivity;
import com.velnenor.getmore.client.ui.optOut.OptOutActivity;
import com.velnenor.getmore.client.ui.optOut.OptOutMode;
import com.velnenor.getmore.client.util.UpdateNotifier;
import com.velnenor.gtm.ContainerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import standin.Device;
import standin.CloudServer;
import standin.Companion;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Gives each test a fresh directory, deleted after it, for the CloudServer root and for backup
     * state files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void installCompanion() {
        app = Host.app();
        // Runs before every test so each starts with the companion installed on the current app;
        // the wake-up test later depends on it for its awake intent.
        Companion.install(app, 100);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads one column of a message's row in the user table, keyed by message name, so tests can
     * compare it with states such as "dismissed", "rejected" or "accepted".
     */
    private static String userValue(String name, String key) {
        return Host.db().getUserTable().getValue("message", name, key);
    }

    /** Fires the timer alarm as AlarmManager does and runs what it starts. */
    private void fireAlarm() throws Exception {
        // Uses an explicit intent so only the alarm receiver gets it, as a fired AlarmManager
        // alarm would.
        app.sendBroadcast(new Intent(app, GetMoreAlarmManager.AlarmReceiver.class));
        // Settling first lets the receiver run; only then do the services it started exist for
        // runServices to execute.
        Device.settle();
        Device.runServices();
    }

    private Notification postTip() throws Exception {
        // The script returns true with data city 'Lund' and a timer trigger, so the title template
        // "Rain in ${city}" becomes "Rain in Lund".
        Host.saveTip(Host.tip("rain", "return {result: true, data: {city: 'Lund'},"
                + " triggers: [{name: 'timer'}]};", "Rain in ${city}")
                .put("card", new JSONObject().put("title", "Rain").put("description", "Take an umbrella")));
        fireAlarm();
        // Tip notifications use id 0 under this tag; the update notification uses id 1.
        return notifications().getNotification("com.velnenor.getmore.client.notification", 0);
    }

    @Test
    public void timerAlarmEvaluatesSchedulesAndNotifies() throws Exception {
        Notification notification = postTip();

        assertNotNull(notification);
        assertEquals("Rain in Lund", notification.extras.getString(Notification.EXTRA_TITLE));
        // After evaluating, the alarm handler schedules the next alarm, so one must be pending.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm());
        // The joined history holds a row for each shown tip, with its message name first.
        try (Cursor history = Host.db().getHistoryTable().queryJoined(
                new String[]{"message_name", "title"}, null, null)) {
            assertTrue(history.moveToFirst());
            assertEquals("rain", history.getString(0));
        }

        // A message whose timer window has not opened is not evaluated.
        Host.saveTip(Host.tip("later", "return {result: true};", "Later"));
        // A timer start one hour (3600000 ms) ahead keeps the window closed, so the next alarm
        // must skip this message and leave its condition_result at 0.
        Host.db().getMessageTable().saveTriggers("later", Collections.singletonList(
                new TimerCondition(new JSONObject().put("start", System.currentTimeMillis() + 3600000L))));
        fireAlarm();
        try (Cursor later = Host.db().getMessageTable().queryByName("later",
                new String[]{"condition_result"})) {
            later.moveToFirst();
            assertEquals(0, later.getInt(0));
        }
    }

    /** Delivers what a notification's pending intent holds, as the system does on each tap. */
    private void tap(PendingIntent pending) throws Exception {
        // getSavedIntent returns the intent wrapped in the pending intent; it is sent as a
        // broadcast, so a receiver handles each tap and starts any activity itself.
        app.sendBroadcast(new Intent(shadowOf(pending).getSavedIntent()));
        Device.settle();
        Device.runServices();
    }

    @Test
    public void notificationActionsReachTheirResults() throws Exception {
        Notification notification = postTip();
        // The first action is the "No thanks" reject action; the same pending intent is reused for
        // every reject below.
        PendingIntent reject = notification.actions[0].actionIntent;

        // Swiping the notification away fires its delete intent, which records "dismissed".
        tap(notification.deleteIntent);
        assertEquals("dismissed", userValue("rain", "notification_state"));

        // A rejected tip is not shown again, so its first "No thanks" offers to stop it.
        tap(reject);
        assertEquals("rejected", userValue("rain", "notification_state"));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(OptOutActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(OptOutMode.STOP_RECEIVING.ordinal(), stop.getIntExtra(OptOutMode.STOP_RECEIVING_MODE_KEY, -1));
        assertEquals("rain", stop.getStringExtra(OptOutMode.NAME));

        // The second reject's started activity is drained so the next getNextStartedActivity
        // returns the third.
        tap(reject);
        shadowOf(app).getNextStartedActivity();
        tap(reject);
        Intent feedback = shadowOf(app).getNextStartedActivity();
        // After three rejects the offer changes from stopping this tip to the general feedback
        // dialog.
        assertEquals(OptOutMode.FEEDBACK.ordinal(), feedback.getIntExtra(OptOutMode.STOP_RECEIVING_MODE_KEY, -1));

        // Tapping the body opens the tip card, with the message name as the action; it records
        // "accepted" and resets the reject counter from its earlier rejects to 0.
        tap(notification.contentIntent);
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(TipCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("rain", card.getAction());
        assertEquals("accepted", userValue("rain", "notification_state"));
        assertEquals(0, new AppSettings(Host.db()).getNotificationRejects());
    }

    @Test
    public void updateNotificationOpensTheStore() throws Exception {
        // Installs an enabled store package with an activity that handles VIEW intents on the
        // market scheme, so the update action has somewhere to resolve.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(market);
        ComponentName store = new ComponentName(market.packageName, "com.android.vending.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        // A minimum version of 9999999 is above the installed version, so the check finds an
        // update due.
        new AppSettings(Host.db()).setMinAppVersion(9999999);

        // checkForUpdate runs off the main thread through Device.offMain, which hands back its
        // result; true means it posted the update notification.
        assertTrue(Device.offMain(() -> UpdateNotifier.checkForUpdate(app)));

        Notification update = notifications().getNotification("com.velnenor.getmore.client.notification", 1);
        assertEquals(app.getString(com.velnenor.getmore.client.R.string.notification_update_title),
                update.extras.getString(Notification.EXTRA_TITLE));
        update.actions[0].actionIntent.send();
        Device.settle();
        Intent install = shadowOf(app).getNextStartedActivity();
        // The store link carries the app's own package as the id.
        assertEquals("market://details?id=com.velnenor.getmore.client", install.getDataString());

        // Once the store is gone, the action starts nothing.
        shadowOf(app.getPackageManager()).removeActivity(store);
        // With activity checks on, startActivity only starts an intent that some activity
        // resolves, so removing the store leaves nothing started.
        shadowOf(app).checkActivities(true);
        update.actions[0].actionIntent.send();
        Device.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void jobsReachTheirTasksAndFinish() throws Exception {
        try (CloudServer cloud = new CloudServer(folder.getRoot()).start()) {
            // Job ids 1, 5, 4 and 3 run in this order, each on a newly created service.
            for (int id : new int[]{1, 5, 4, 3}) {
                GetMoreJobService service = Robolectric.buildService(GetMoreJobService.class).create().get();
                // All the job's extras are empty, so the service picks its task from the job id
                // alone.
                JobParameters params = new JobParameters(null, null, id, new PersistableBundle(),
                        new Bundle(), null, 0, false, false, false, null, null, null);
                // Returning true means the job keeps running in the background, so the loop waits
                // until the service reports it finished.
                assertTrue(service.onStartJob(params));
                Device.until(() -> shadowOf(service).getIsJobFinished());
            }
            AppSettings settings = new AppSettings(Host.db());
            // A stored manifest etag, a periodic counter of 1 and one analytics and one
            // diagnostics upload show every job's task ran exactly once.
            assertNotNull(settings.getSyncState().manifestEtag);
            assertEquals(1, settings.getPeriodicCounter());
            assertEquals(1, cloud.analytics.size());
            assertEquals(1, cloud.diagnostics.size());

            // The debug trigger starts a sync too.
            int requests = cloud.requests.size();
            // The debug sync action is sent after the job runs; its first new request must be the
            // manifest fetch.
            app.sendBroadcast(new Intent("com.velnenor.getmore.ACTION_SYNC"));
            Device.settle();
            Device.runServices();
            Device.until(() -> cloud.requests.size() > requests);
            assertTrue(cloud.requests.get(requests).startsWith("/manifest"));
        }
        Set<Integer> jobs = new HashSet<>();
        // Running the jobs leaves all four ids (1, 3, 4, 5) scheduled, whatever order they ran in.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobs.add(job.getId());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(1, 3, 4, 5)), jobs);
    }

    @Test
    public void bootAndWakeUpSetTheAppUp() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName launcher = new ComponentName(app, "com.velnenor.getmore.client.ui.inbox.InboxActivityLauncher");
        ComponentName boot = new ComponentName(app, GetMoreJobScheduler.BootReceiver.class);

        // Boot completion enables the inbox launcher, disables the boot receiver, schedules four
        // jobs and sets the timer alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle();
        Device.runServices();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertEquals(4, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The companion wakes the app the same way.
        pm.setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Clearing started services makes runServices run only what the awake intent starts.
        shadowOf(app).clearStartedServices();
        app.startService(Companion.awakeIntent(app));
        // Run, settle, run: the awake service posts work that may start further services, which
        // the second run executes.
        Device.runServices();
        Device.settle();
        Device.runServices();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
    }

    @Test
    public void packageAndLocaleChangesSync() throws Exception {
        try (CloudServer cloud = new CloudServer(folder.getRoot()).start()) {
            // Both a replaced package and a changed locale must start a sync whose first request
            // is the manifest.
            for (String action : new String[]{Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_LOCALE_CHANGED}) {
                int requests = cloud.requests.size();
                app.sendBroadcast(new Intent(action));
                Device.settle();
                Device.runServices();
                assertTrue(action, cloud.requests.size() > requests);
                assertTrue(cloud.requests.get(requests).startsWith("/manifest"));
            }
        }
    }

    @Test
    public void accountServiceBroadcastsSetTheConsent() throws Exception {
        AppSettings settings = new AppSettings(Host.db());
        app.sendBroadcast(new Intent("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE"));
        // Consent is written in the background, so the test polls until it flips, once for
        // activate and once for deactivate.
        Device.until(() -> settings.getUserConsent().isConsented());
        app.sendBroadcast(new Intent("com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE"));
        Device.until(() -> !settings.getUserConsent().isConsented());
    }

    /** Keeps what the agent writes, answering as the device's backup transport does (0 = ok). */
    private static class CapturedBackup extends BackupDataOutput {
        String key;
        byte[] data;

        CapturedBackup() {
            super(new FileDescriptor());
        }

        @Override
        public int writeEntityHeader(String key, int dataSize) {
            this.key = key;
            return 0;
        }

        @Override
        public int writeEntityData(byte[] data, int size) {
            // The buffer may be longer than size, so only the first size bytes are copied.
            this.data = Arrays.copyOf(data, size);
            return 0;
        }
    }

    @Test
    public void backupRestoresTheUserTable() throws Exception {
        DatabaseHelper db = Host.db();
        NotificationStats.setState(db.getUserTable(), "rain", "accepted");
        GetMoreBackupAgent agent = Robolectric.buildBackupAgent(GetMoreBackupAgent.class).create().get();
        File state = folder.newFile("state");
        CapturedBackup backup = new CapturedBackup();

        // With no old state, the agent writes the user table in full and records 8 bytes of state
        // for the next backup to compare.
        agent.onBackup(null, backup, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals(8, state.length());

        // Clearing the user table first means the "accepted" state can only come back through the
        // restore.
        db.getUserTable().clearUser();
        BackupDataInput input = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create(backup.key, backup.data)).build();
        agent.onRestore(input, 2359340, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals("accepted", userValue("rain", "notification_state"));

        // Unchanged data is not written again.
        CapturedBackup again = new CapturedBackup();
        // Passing the first backup's state as old state makes the agent find nothing changed, so
        // no entity data is written.
        agent.onBackup(ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_ONLY), again,
                ParcelFileDescriptor.open(folder.newFile("state2"), ParcelFileDescriptor.MODE_READ_WRITE));
        assertNull(again.data);
    }

    @Test
    public void analyticsGoToTheDataPlatformAndTagManager() throws Exception {
        DatabaseHelper db = Host.db();
        AppSettings settings = new AppSettings(db);
        // Without upload enabled, an inbox-viewed event must leave the data platform table empty.
        com.velnenor.getmore.client.analytics.UserEvents.logInboxViewed();
        Device.settle();
        try (Cursor none = db.getDataPlatformTable().query(null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
        settings.setDataplatformDoUpload(true);
        com.velnenor.getmore.client.analytics.UserEvents.logInboxViewed();
        // The second event, logged after upload is enabled, is stored in the background, so the
        // test polls for exactly one row.
        Device.until(() -> {
            try (Cursor one = db.getDataPlatformTable().query(null, null, null, null)) {
                return one.getCount() == 1;
            }
        });

        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // The callback stores the load result; the test expects false, meaning this container did
        // not load.
        ContainerManager.getInstance().loadContainer(app, "GTM-XXXXXX", 0, 1, 2, loaded::set);
        Device.until(() -> loaded.get() != null);
        assertFalse(loaded.get());
    }
}
