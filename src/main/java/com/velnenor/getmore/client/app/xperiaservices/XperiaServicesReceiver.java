/*
 * Records Xperia Services activate and deactivate broadcasts as consent events. Each write goes
 * through UserConsentWriter on AsyncTask's serial executor, which keeps the database work off
 * onReceive and in order with the writes queued by XperiaServicesHelper.
 */
package com.velnenor.getmore.client.app.xperiaservices;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.getmore.client.database.ConsentEvent;
import com.velnenor.getmore.client.database.UserConsentWriter;
import com.velnenor.getmore.util.AppEnabledChecker;

public class XperiaServicesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Nothing is recorded while AppEnabledChecker reports the app as disabled.
        if (!AppEnabledChecker.isEnabled(context)) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();

        switch (action) {
            case "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE":
                AsyncTask.SERIAL_EXECUTOR.execute(
                        new UserConsentWriter(resolver, ConsentEvent.ACTIVATED_IN_XPERIA_SERVICES));
                break;
            case "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE":
                AsyncTask.SERIAL_EXECUTOR.execute(
                        new UserConsentWriter(resolver, ConsentEvent.DEACTIVATED_IN_XPERIA_SERVICES));
                break;
            // Any other action is ignored.
            default:
                break;
        }
    }
}
