package com.velnenor.getmore.client.ui.debug;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.ui.TipCardActivity;
import com.velnenor.getmore.client.ui.inbox.tasks.CardLaunchInfo;
import com.velnenor.getmore.client.util.ViewTransitions;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Debug task that loads one tip by name off the UI thread and opens it in TipCardActivity. The
 * activity and view are held weakly so that a pending task does not keep them alive.
 */
class OpenTipCardTask extends AsyncTask<Void, Void, CardLaunchInfo> {

    /**
     * Weak reference to the activity used for launching TipCardActivity
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Weak reference to the view used for launch animation
     */
    private final Reference<View> viewRef;

    /**
     * Content resolver used to access the database
     */
    private final ContentResolver contentResolver;

    /**
     * The tip to launch
     */
    private final String tipName;

    /**
     * Package manager handed to the template parser
     */
    private final PackageManager packageManager;

    /**
     * Creates the background task.
     *
     * @param activity The calling activity
     * @param name The tip to launch
     * @param view The view to use for launch animation
     */
    public OpenTipCardTask(final Activity activity, final String name, final View view) {
        activityRef = new WeakReference<Activity>(activity);
        viewRef = new WeakReference<View>(view);
        // The resolver and package manager are fetched here on the calling thread, so
        // doInBackground never touches the activity itself.
        contentResolver = activity.getContentResolver();
        tipName = name;
        packageManager = activity.getApplicationContext().getPackageManager();
    }

    /**
     * Retrieves the named tip from the database.
     *
     * @param params Ignored
     * @return The tip represented as {@link CardLaunchInfo}
     */
    @Override
    protected CardLaunchInfo doInBackground(final Void... params) {
        CardLaunchInfo result = null;
        try (final ProviderDatabaseClient providerDatabaseClient = new ProviderDatabaseClient(contentResolver);
             final Cursor cursor = providerDatabaseClient.getDatabase().getMessageTable().queryByName(tipName, new String[]{"data"})) {
            // Only the first matching row is used. If there is no row, the result stays null and
            // nothing is launched.
            if (cursor.moveToNext()) {
                final int index = cursor.getColumnIndexOrThrow("data");
                final TemplateParser resolver = new TipResolver(this, packageManager);
                final byte[] data = cursor.getBlob(index);
                final ParsedPayload payload = ParsedPayload.parse(data, resolver, null);
                // An extension payload takes precedence over the intelligence prompt when it is
                // present.
                final Bundle payloadBundle = (payload.extension != null)
                        ? payload.extension.toBundle() : payload.intelligence.toBundle();
                result = new CardLaunchInfo(payloadBundle, tipName, true);
            }
        } catch (final TemplateException | IOException exception) {
            // A read or template failure leaves the result null, so onPostExecute opens nothing.
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Presents the tip in the TipCardActivity.
     *
     * @param tip The tip to show
     */
    @Override
    protected void onPostExecute(final CardLaunchInfo tip) {
        final Activity activity = activityRef.get();
        final View view = viewRef.get();
        // The activity may have been collected or destroyed while the query ran, and in that case
        // no launch happens.
        if (!isCancelled() && activity != null && !activity.isDestroyed()
                && tip != null) {
            final Bundle options = TipCardActivity.createExtras(true, false, tip.dismissible);
            final Intent intent = TipCardActivity.createIntent(activity.getApplicationContext(),
                    tip.cardId, tip.extras, options, false);
            // Without the view, the card opens without the transition animation.
            if (view != null) {
                activity.startActivityForResult(
                        intent, 0, ViewTransitions.makeTransitionOptions(activity, view));
            } else {
                activity.startActivityForResult(intent, 0);
            }
        }
    }
}
