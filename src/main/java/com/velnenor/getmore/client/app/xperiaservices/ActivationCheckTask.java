/*
 * Runs the Xperia Services check off the main thread with AsyncTask and maps the boolean result to
 * FOUND or NOT_FOUND for the listener. The listener is held through a WeakReference so the task
 * does not keep it alive. Both steps stop early if it is gone or destroyed.
 */
package com.velnenor.getmore.client.app.xperiaservices;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Checks in the background whether Xperia Services sign-in is unavailable
 * while an Xperia account exists, and reports the result to the listener.
 */
public class ActivationCheckTask extends AsyncTask<Void, Void,  Boolean> {

    private final WeakReference<ActivationCheckListener> activityRef;


    public ActivationCheckTask(ActivationCheckListener activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        final ActivationCheckListener activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            // The false result here is never delivered, because showResult checks the listener
            // again and returns.
            return false;
        }
        // The checks run in doInBackground because hasXperiaAccount asserts that it is on a
        // background thread.
        final Context appContext = activity.getApplicationContext();
        // Found only if the sign-in is not available
        // and there is an Xperia account on the device.
        return !XperiaServicesHelper.isSignInAvailable(appContext)
                && XperiaServicesHelper.hasXperiaAccount(appContext);
    }

    @Override
    protected void onPostExecute(Boolean b) {
        showResult(b);
    }

    protected void showResult(Boolean shouldShowMigrationDialog) {

        final ActivationCheckListener activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final ServiceStatus status = shouldShowMigrationDialog ?
                ServiceStatus.FOUND : ServiceStatus.NOT_FOUND;
        activity.onServiceStatus(status);
    }


}
