/*
 * Stand-in for a Google Play services class (Tag Manager), which is not rebuilt here: only the
 * members this app calls, doing nothing beyond what its callers need.
 */
package com.google.android.gms.e;

import com.google.android.gms.common.api.w;

/** A container holder: a result with a status. */
public abstract class g implements w {
    public abstract Status b();

    public interface Status {
        /** True when the result is a success. */
        boolean d();
    }
}
