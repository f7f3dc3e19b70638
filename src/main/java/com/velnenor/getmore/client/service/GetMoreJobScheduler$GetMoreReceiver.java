package com.velnenor.getmore.client.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that forwards the received broadcasts to the BroadcastService.
 */
public class GetMoreJobScheduler$GetMoreReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // Forwards the intent with only its target changed; BroadcastService filters by action and
        // ignores unknown ones.
        intent.setClass(context, GetMoreJobScheduler$BroadcastService.class);
        context.startService(intent);
    }
}
