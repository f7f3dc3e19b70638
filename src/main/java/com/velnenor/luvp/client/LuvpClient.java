package com.velnenor.luvp.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

/**
 * API for fetching LUVP information.
 */
public class LuvpClient {
    private final String version;
    private final String packageName;
    private final String minVersion;

    /**
     * Sets up the service package name and the version constants.
     */
    public LuvpClient() {
        // The service class name and the metadata key are both built from this package name.
        packageName = "com.velnenor.xperiaservices";
        version = "1.2.2";
        minVersion = "1.2.0";
    }

    /**
     * Compares dotted numeric versions and returns -1, 0 or 1. The first differing part is
     * compared as an integer, so 1.10 against 1.9 gives 1. If one version is a prefix of the
     * other, the longer one wins, so 1.2 against 1.2.0 gives -1.
     */
    private int compareVersions(String v1, String v2) {
        String[] v1parts = v1.split("\\.");
        String[] v2parts = v2.split("\\.");
        int i;
        for (i = 0; i < v1parts.length && i < v2parts.length; i++) {
            if (!v1parts[i].equals(v2parts[i])) {
                break;
            }
        }
        final int ret;
        if (i < v1parts.length && i < v2parts.length) {
            // A non-numeric part at the first difference makes Integer.valueOf throw
            // NumberFormatException.
            ret = Integer.signum(Integer.valueOf(
                    v1parts[i]).compareTo(Integer.valueOf(v2parts[i])));
        } else {
            ret = Integer.signum(v1parts.length - v2parts.length);
        }
        return ret;
    }

    // Round-trips the receiver through a Parcel so that a plain ResultReceiver is handed to the service.
    private static ResultReceiver copyReceiver(ResultReceiver r)
    {
        Parcel parcel = Parcel.obtain();
        r.writeToParcel(parcel, 0);
        // Rewind before reading, otherwise createFromParcel would start after the written data.
        parcel.setDataPosition(0);
        ResultReceiver ret= ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return ret;
    }

    private void startLuvpService(Context context, LuvpCallback callback, String type) {
        // A null context or callback returns without ever invoking the callback.
        if (context == null || callback == null) {
            return;
        }

        Intent serviceIntent = new Intent();
        // The Handler binds to the calling thread's Looper, so results arrive on that thread.
        // Calling from a thread without a Looper throws.
        Handler handler = new Handler();
        LuvpResultReceiver luvpResultReceiver = new LuvpResultReceiver(this, handler);
        luvpResultReceiver.setCallback(callback);
        serviceIntent.setClassName(this.packageName, this.packageName + ".luvpservice.LUVPIntentService");
        serviceIntent.putExtra("type", type);
        serviceIntent.putExtra("callback", copyReceiver(luvpResultReceiver));

        // If no PendingIntent is returned, the service is not started and the callback is never
        // invoked.
        PendingIntent pi = PendingIntent.getService(context, 0, serviceIntent, 0);
        if (pi != null) {
            serviceIntent.putExtra("sender", pi.getIntentSender());
            context.startService(serviceIntent);
        }
    }

    private String readLuvpVersion(Context context) {
        String ret = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(this.packageName,
                    PackageManager.MATCH_SYSTEM_ONLY|PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                ret = ai.metaData.getString(this.packageName + ".luvpservice.version", null);
            }
        } catch (Exception ignored) {
            // Nop
        }
        return ret;
    }

    /**
     * Fetch user profile LUVP data from LUVP APK.
     *
     * @param context Package context.
     * @param callback The callback, invoked with the profile when available.
     */
    public void fetchProfile(Context context, LuvpCallback callback) {
        startLuvpService(context, callback, "profile");
    }

    /**
     * Check if LUVP is installed.
     *
     * @param context Package context.
     * @return True if LUVP is installed, otherwise false.
     */
    public boolean isInstalled(Context context) {
        return readLuvpVersion(context) != null;
    }

    /**
     * Fetch device factory data from LUVP APK.
     *
     * @param context Package context.
     * @param callback The callback, invoked with the factory data when available.
     */
    public void fetchFactory(Context context, LuvpCallback callback) {
        String installedVersion = readLuvpVersion(context);
        // For example, an installed 1.1.9 is below 1.2.0 and gets null at once, on the calling
        // thread, with no service call.
        if (installedVersion == null || this.compareVersions(installedVersion, this.minVersion) < 0) {
            // Missing or too old LUVP, pretend it's not installed
            callback.onResult(null);
        } else {
            startLuvpService(context, callback, "fact");
        }
    }
}
