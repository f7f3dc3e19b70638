package com.velnenor.getmore.client.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/**
 * IntentService started by the stub app. It sends the awake broadcast when the pending intent
 * passed along in the extras was created by the stub package.
 */
public class AwakeClientService extends IntentService {

    public AwakeClientService() {
        super(AwakeClientService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            PendingIntent pi = bundle.getParcelable("EXTRA_PENDING_INTENT");
            // Only a pending intent whose creator is the stub package counts as coming from the
            // stub; a missing extra or any other creator sends nothing.
            if (pi != null && "com.velnenor.getmore".equals(pi.getCreatorPackage())) {
                sendBroadcast(new Intent("com.velnenor.getmore.client.ACTION_AWAKE_FROM_STUB"));
            }
        }
    }
}
