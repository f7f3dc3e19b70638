/*
 * ResultReceiver that LuvpClient hands to its service; setCallback must run before a result
 * arrives, and onReceiveResult passes the profile string on status 200, otherwise null.
 */
package com.velnenor.luvp.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
class LuvpResultReceiver extends ResultReceiver {
    final LuvpClient owner;
    private LuvpCallback callback;

    public LuvpResultReceiver(LuvpClient owner, Handler h) {
        super(h);
        this.owner = owner;
    }

    void setCallback(LuvpCallback cb) {
        this.callback = cb;
    }

    @Override
    protected void onReceiveResult(int statusCode, Bundle resultData) {
        if (statusCode == 200) {
            String profile = resultData.getString("profile");
            callback.onResult(profile);
        } else {
            callback.onResult(null);
        }
        // Releases the callback so the receiver no longer holds it once a result is delivered.
        callback = null;
    }
}
