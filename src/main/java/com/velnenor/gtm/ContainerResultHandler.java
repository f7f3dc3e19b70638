/*
 * Receives the Tag Manager container load result, stores the holder on the shared ContainerManager
 * and reports the outcome through its optional LoadCallback. A null holder or an unsuccessful
 * status yields onDone(false). Success starts a ContainerDownloadTask thread and yields
 * onDone(true).
 */
package com.velnenor.gtm;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;

class ContainerResultHandler implements ResultCallback<ContainerHolder> {
    final ContainerManager helper;

    ContainerResultHandler(ContainerManager manager) {
        helper = manager;
    }

    @Override
    public void onResult(ContainerHolder containerHolder) {
        onContainerResult(containerHolder);
    }

    public void onContainerResult(ContainerHolder containerHolder) {
        if (DebugFlags.isEnabled()) {
            Log.d("GaGtmHelper", "onResult");
        }

        // Stored before any check, so a null or failed holder still replaces the previous one.
        helper.containerHolder = containerHolder;

        if (containerHolder == null) {
            if (DebugFlags.isEnabled()) {
                Log.d("GaGtmHelper", "containerHolder was null");
            }
            if (helper.callback != null) {
                if (DebugFlags.isEnabled()) {
                    Log.d("GaGtmHelper", "Calling callback");
                }
                helper.callback.onDone(false);
            }
            return;
        }

        boolean success = containerHolder.getStatus().isSuccess();
        if (!success) {
            if (DebugFlags.isEnabled()) {
                Log.d("GaGtmHelper", "success was false");
            }
            if (helper.callback != null) {
                if (DebugFlags.isEnabled()) {
                    Log.d("GaGtmHelper", "Calling callback");
                }
                helper.callback.onDone(false);
            }
        } else {
            // The thread runs independently, so onDone(true) below can fire before its locked
            // set-up and download have finished.
            Thread downloadThread = new Thread(new ContainerDownloadTask(this), "downloadContainerLocked_thread");
            downloadThread.start();
            if (helper.callback != null) {
                if (DebugFlags.isEnabled()) {
                    Log.d("GaGtmHelper", "Calling callback");
                }
                helper.callback.onDone(true);
            }
        }
    }
}
