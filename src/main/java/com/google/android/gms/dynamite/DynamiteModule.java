/*
 * Holds one shared map and six singleton instances, all created once when the class loads.
 */
package com.google.android.gms.dynamite;

import java.util.HashMap;

public final class DynamiteModule {
    /**
     * Empty at class load; the final field keeps this one map instance.
     */
    private static final HashMap f = new HashMap();
    private static final h g = new a();
    /**
     * Five public constants of one type, each made from its own class.
     */
    public static final g a = new b();
    public static final g b = new c();
    public static final g c = new d();
    public static final g d = new e();
    public static final g e = new f();
}
