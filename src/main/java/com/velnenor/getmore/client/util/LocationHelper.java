/*
 * Fetches a provider's last known location through the privileged provider's call method.
 */
package com.velnenor.getmore.client.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class LocationHelper {
    public static Location getLastKnownLocation(final Context context, final String provider) {
        Bundle args = new Bundle();
        args.putString("provider", provider);
        Bundle result = PrivilegedProvider.callPrivileged(context, "Location.getLastKnownLocation", args);
        // Null when the call failed, since failure yields an empty bundle.
        return result.getParcelable("location");
    }
}
