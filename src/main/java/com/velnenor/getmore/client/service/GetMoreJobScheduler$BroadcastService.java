package com.velnenor.getmore.client.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.AppEvents;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PackageVersions;
import com.velnenor.getmore.client.util.UpdateNotifier;
import com.velnenor.getmore.util.AppEnabledChecker;

/**
 * IntentService that will query the database if needed based on the intents that have
 * been sent to the BroadcastReceiver.
 */
public class GetMoreJobScheduler$BroadcastService extends IntentService {

    public GetMoreJobScheduler$BroadcastService() {
        super("BroadcastService");
    }

    /**
     * Handles a single broadcast action.
     */
    private void handleAction(String action) {
        switch (action) {
            // The awake broadcast from the stub is handled like boot completed.
            case "com.velnenor.getmore.client.ACTION_AWAKE_FROM_STUB":
            case "android.intent.action.BOOT_COMPLETED":
                // With this debug flag set, both actions are ignored and the boot receiver stays
                // enabled.
                if (!getResources()
                        .getBoolean(R.bool.debug_ignore_boot_completed_broadcast)) {
                    PackageManager pm = getPackageManager();
                    SyncTasks.resetAlarms(this);
                    // The inbox launcher is enabled only when isGetToKnowItVersionOne returns
                    // false.
                    if (!PackageVersions.isGetToKnowItVersionOne(pm)) {
                        pm.setComponentEnabledSetting(
                                new ComponentName(this,
                                        "com.velnenor.getmore.client.ui.inbox." +
                                                "InboxActivityLauncher"),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    AppEvents.logFirstStart();
                    // The boot receiver is disabled after the first handling, so later boots no
                    // longer reach this branch through it; the awake action still does.
                    ComponentName componentName =
                            new ComponentName(this, GetMoreJobScheduler$BootReceiver.class);
                    pm.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
                break;
            case "android.intent.action.MY_PACKAGE_REPLACED":
                UpdateNotifier.onPackageReplaced(this);
                SyncTasks.scheduleJobs(this);
                SyncTasks.runSync(this);
                break;
            case "android.intent.action.LOCALE_CHANGED":
                SyncTasks.runSync(this);
                break;
            // Unlike MY_PACKAGE_REPLACED, this action is sent for other packages too and goes
            // through onPrivilegedPackageReplaced.
            case "android.intent.action.PACKAGE_REPLACED":
                UpdateNotifier.onPrivilegedPackageReplaced(this);
                SyncTasks.scheduleJobs(this);
                SyncTasks.runSync(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored; a switch on a null string would throw
        // NullPointerException.
        if (action != null) {
            if (AppEnabledChecker.isEnabled(this)) {
                try {
                    handleAction(action);
                } catch (SQLiteException e) {
                    Logger.logWarning("BroadcastService: Could not access the database: " + e);
                }
            }
        }
    }
}
