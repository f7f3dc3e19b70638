/*
 * Checks that an intent resolves to an activity before starting it, and turns every failure into a
 * false result instead of an exception.
 */
package com.velnenor.getmore.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities from any context, reporting whether the start succeeded.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static boolean isLaunchable(Context context, Intent intent) {
        // A null intent returns false before the package manager is asked.
        return intent != null && context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Starts the intent in a new task. A null intent, one that resolves to no activity, or a
     * start that throws returns false.
     */
    public static boolean launch(Context context, Intent intent) {
        if (!isLaunchable(context, intent)) {
            return false;
        }
        try {
            // addFlags changes the caller's own intent. NEW_TASK lets a context that is not an
            // activity, such as the application, start it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * A class name without a dot is taken as relative to the package, so "EqualizerActivity"
     * in "com.example" starts "com.example.EqualizerActivity".
     */
    public static boolean launch(Context context, String packageName, String className) {
        // className must be non-null.
        String name = className.indexOf('.') < 0 ? packageName + "." + className : className;
        return launch(context, new Intent().setClassName(packageName, name));
    }
}
