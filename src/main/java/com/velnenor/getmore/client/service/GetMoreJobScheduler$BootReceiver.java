package com.velnenor.getmore.client.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for the boot completed broadcast; forwards it to the BroadcastService.
 */
public class GetMoreJobScheduler$BootReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // Redirects the same intent, action included, to BroadcastService, which handles it off
        // the main thread.
        intent.setClass(context, GetMoreJobScheduler$BroadcastService.class);
        context.startService(intent);
    }
}
