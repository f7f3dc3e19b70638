/*
 * Reads the calling process's user id by reflectively invoking the static UserHandle.myUserId,
 * rethrowing any reflection failure as IllegalStateException.
 */
package com.velnenor.getmore;

import android.os.UserHandle;

import java.lang.reflect.Method;

public class CurrentUser {
    /** @noinspection JavaDoc*/
    public static int getCurrentUserId() {
        try {
            Method method = UserHandle.class.getDeclaredMethod("myUserId");
            return (int) method.invoke(null);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to invoke myUserId", ex);
        }
    }
}
