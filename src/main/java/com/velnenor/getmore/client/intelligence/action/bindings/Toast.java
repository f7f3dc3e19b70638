/*
 * Shows long toasts for action scripts under the name Toast, either at once or after a delay.
 */
package com.velnenor.getmore.client.intelligence.action.bindings;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;

public class Toast {
    public static final String NAME = "Toast";
    private final Context context;

    public Toast(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void show(String text) {
        String decoded = text;
        try {
            // The text must be Base64 of UTF-8 bytes, and the decoded string, not the argument, is
            // what is displayed.
            decoded = new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
            android.widget.Toast.makeText(context, decoded, android.widget.Toast.LENGTH_LONG)
                    .show();
        } catch (UnsupportedEncodingException e) {
            // Does not happen
        }
    }

    @JavascriptInterface
    public void show(final String text, int delayMillis) {
        // The no-argument Handler binds to the calling thread's Looper, so the delayed show runs
        // on whichever thread called this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show(text);
            }
        }, delayMillis);
    }
}
