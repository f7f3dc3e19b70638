/*
 * Stand-in for a Google Play services class (Tag Manager), which is not rebuilt here: only the
 * members this app calls, doing nothing beyond what its callers need.
 */
package com.google.android.gms.dynamite;

/** A module loader. */
public class h {
}
