/*
 * Wraps a LuvpClient.fetchProfile call in a Runnable so LuvpFetcher can post it to the main
 * looper's Handler, while the fetching thread waits on the latch inside the supplied
 * LuvpResultCallback for the profile.
 */
package com.velnenor.getmore.client.service;

import android.content.Context;

import com.velnenor.luvp.client.LuvpClient;

/**
 * Runnable that runs LuvpClient.fetchProfile when posted to the main thread.
 */
final class GetProfileTask implements Runnable {
    final LuvpClient service;
    final Context context;
    final LuvpResultCallback callback;

    GetProfileTask(LuvpClient service, Context context, LuvpResultCallback callback) {
        this.service = service;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        service.fetchProfile(context, callback);
    }
}
