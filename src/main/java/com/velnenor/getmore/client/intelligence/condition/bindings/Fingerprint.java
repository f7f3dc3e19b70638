/*
 * Tells JavaScript whether fingerprint hardware is present and whether any fingerprint is
 * enrolled, asking FingerprintManager in both cases. A SecurityException from either query is
 * swallowed and reported as false.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class Fingerprint {

    public static final String NAME = "_Fingerprint";

    private final Context context;

    public Fingerprint(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.M)
    public boolean available() {
        try {
            FingerprintManager fingerMan = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerMan.isHardwareDetected();
        } catch (SecurityException ignored) {
        }
        return false;
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.M)
    public boolean enabled() {
        // Below M this throws a RuntimeException instead of returning false, so scripts see an
        // exception rather than a negative answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new RuntimeException("Only available on M or later");
        }
        try {
            FingerprintManager fingerMan = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerMan.hasEnrolledFingerprints();
        } catch (SecurityException ignored) {
        }
        return false;
    }
}
