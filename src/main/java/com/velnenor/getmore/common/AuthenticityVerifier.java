/*
 * Compares another package's signing certificate with this app's through the package manager, and
 * reports a short reason on failure.
 */
package com.velnenor.getmore.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A package is authentic when it is installed and signed with this app's certificate.
 */
public final class AuthenticityVerifier {

    private AuthenticityVerifier() {
    }

    /**
     * When reason is given, the cause of a failure is appended to it.
     */
    public static boolean isAuthentic(Context context, String packageName, StringBuilder reason) {
        String failure;
        if (packageName == null) {
            failure = "no package";
        } else {
            // Any result other than a match or an unknown package, such as a mismatch or an
            // unsigned package, falls to default.
            switch (context.getPackageManager().checkSignatures(context.getPackageName(), packageName)) {
                case PackageManager.SIGNATURE_MATCH:
                    // A match returns at once and leaves reason untouched.
                    return true;
                case PackageManager.SIGNATURE_UNKNOWN_PACKAGE:
                    failure = packageName + " is not installed";
                    break;
                default:
                    failure = packageName + " is not signed with this app's certificate";
                    break;
            }
        }
        if (reason != null) {
            // Text is appended, not replaced, so earlier builder content stays in front. An empty
            // builder ends up holding e.g. "com.example.x is not installed".
            reason.append(failure);
        }
        return false;
    }
}
