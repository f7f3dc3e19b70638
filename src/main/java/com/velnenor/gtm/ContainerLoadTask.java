/*
 * Finishes a ContainerManager load on a worker thread while holding ContainerManager.lock. It
 * picks, per device, between creating a database helper and switching Google Analytics to dry run,
 * and it calls finishLoad in every case.
 */
package com.velnenor.gtm;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;

class ContainerLoadTask implements Runnable {
    final ContainerManager helper;

    ContainerLoadTask(ContainerManager manager) {
        helper = manager;
    }

    public void run() {

        synchronized (ContainerManager.lock) {
            // The device checks run only when loadState is 1; any other state skips straight to
            // finishLoad.
            if (helper.loadState == 1) {
                if (helper.isXperia()) {
                    if (DebugFlags.isEnabled()) {
                        Log.d("GaGtmHelper", "running on Xperia");
                    }

                    if(PlatformChecker.checkAvailability(helper.context) != -1)
                        helper.dbHelper = new DbHelper(helper.context);
                    else
                        GoogleAnalytics.getInstance(helper.context).setDryRun(true);

                } else {
                    if (DebugFlags.isEnabled()) {
                        Log.d("GaGtmHelper", "running on non-Xperia");
                    }
                }
            }

            helper.finishLoad();
        }
    }
}
