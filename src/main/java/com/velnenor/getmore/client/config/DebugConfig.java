/*
 * Holds one build-wide flag, computed once at class load from the platform build type.
 */
package com.velnenor.getmore.client.config;

import android.os.Build;

public final class DebugConfig {
    /** True on every build but a user build. */
    public static final boolean DEBUG_BUILD = !"user".equals(Build.TYPE);

    private DebugConfig() {
    }
}
