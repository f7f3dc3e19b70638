/*
 * Every query here delegates to isCtaDevice, so all of them return true together on a device whose
 * CTA system property is set and false elsewhere.
 */
package com.velnenor.getmore.cta;

import android.content.Context;
import android.os.SystemProperties;

/**
 * CTA rules: on a device they apply to, sync, uploads, data-platform events and tracking are
 * blocked, and tip notifications are on until the user switches them off. Elsewhere nothing is
 * blocked. Every answer comes from the one device fact read in isCtaDevice.
 */
public final class CtaRequirements {

    private CtaRequirements() {
    }

    public static boolean isCtaDevice(Context context) {
        // The property is read on each call; a missing or unrecognized value gives false.
        return SystemProperties.getBoolean("ro.velnenor.cta", false);
    }

    public static boolean isCtaFulfilled(Context context) {
        return isCtaDevice(context);
    }

    public static boolean isTrackingBlocked(Context context) {
        return isCtaDevice(context);
    }

    public static boolean isSyncBlocked(Context context) {
        return isCtaDevice(context);
    }

    public static boolean isRequired(Context context) {
        return isCtaDevice(context);
    }
}
