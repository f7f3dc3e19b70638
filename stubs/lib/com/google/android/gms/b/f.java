/*
 * Stand-in for a Google Play services class (Tag Manager), which is not rebuilt here: only the
 * members this app calls, doing nothing beyond what its callers need.
 */
package com.google.android.gms.b;

import android.content.Context;

/** The analytics instance of a context. */
public class f {
    public static f a(Context context) {
        return new f();
    }

    /** Sets dry-run mode, in which nothing is sent; nothing is ever sent here. */
    public void b(boolean dryRun) {
    }
}
