package com.velnenor.getmore.client.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.getmore.client.analytics.AppEvents;
import com.velnenor.getmore.common.AuthenticityVerifier;
import com.velnenor.getmore.provider.internal.InternalAuthority;
import com.velnenor.getmore.provider.internal.SystemInsertContract;
import com.velnenor.getmore.provider.internal.SystemQueryContract;

import java.util.Arrays;

/**
 * Helper class to perform privileged provider actions.
 */
public final class PrivilegedProvider {

    /**
     * Performs a query and verifies the receiving package. It is critical that the provider we're
     * calling is the one in our app, and not some spoofed app. Throws a SecurityException if the
     * provider package could not be verified.
     *
     * @param context Context to query provider in.
     * @param originalUri Uri to query.
     * @param projection Query projection.
     * @param whereClauses Query where clauses.
     * @param orderBy Query sort order.
     * @return Cursor, or null if the query failed.
     */
    public static Cursor queryPrivileged(final Context context,
            final Uri originalUri,
            final String[] projection,
            final String whereClauses,
            final String[] selectionArgs,
            final String orderBy) {

        // Verification runs outside the try, so a SecurityException reaches the caller instead of
        // becoming a null cursor.
        verifyProviderPackage(context);

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(originalUri, projection, whereClauses, selectionArgs, orderBy);
        } catch (RuntimeException exception) {
            // Only the path, the projection and the selection are logged. The selection arguments
            // are not included.
            String query = originalUri.getPath()
                    + " " + Arrays.toString(projection)
                    + " " + whereClauses;
            ThreadUtils.logError("Could not perform priv query " + query, exception);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Inserts a row privileged and verifies the receiving package. It is critical that the provider we're calling is the
     * one in our app, and not some spoofed app. Throws a SecurityException if the provider package could not be
     * verified.
     *
     * @param context Context to query provider in.
     * @param originalUri Regular link Uri to transform into system Uri.
     * @param values Values to insert in table.
     * @return Null if row was not inserted, inserted row otherwise.
     */
    public static Uri insertPrivileged(final Context context, final Uri originalUri, final ContentValues values) {

        // As in queryPrivileged, a failed verification throws instead of returning null.
        verifyProviderPackage(context);

        Uri insertedUri;
        try {
            // The link Uri is turned into the system insert Uri inside the try, so a failure to
            // build it also results in null.
            Uri insertSystemUri = SystemInsertContract.buildInsertUri(originalUri);
            insertedUri = context.getContentResolver().insert(insertSystemUri, values);
        } catch (RuntimeException exception) {
            ThreadUtils.logError("Could not insert " + values + " in " + originalUri.getPath(), exception);
            insertedUri = null;
        }
        return insertedUri;
    }

    /**
     * @see android.content.ContentProvider#call(String, String, Bundle)
     */
    public static Bundle callPrivileged(final Context context, final String method, final Bundle extras) {

        verifyProviderPackage(context);

        Bundle result;
        try {
            // Every call goes to the internal authority, and the arg parameter is always null.
            result = context.getContentResolver().call(InternalAuthority.authorityUri, method, null, extras);

        } catch (RuntimeException exception) {
            ThreadUtils.logError("Could not call method " + method + (extras == null ? "" : " with "
                    + extras.toString()), exception);
            // A failed call returns an empty Bundle instead of null, so callers can read keys from
            // the result without a null check.
            result = new Bundle();
        }

        return result;
    }

    /**
     * Verifies that our provider package is trustworthy
     *
     * @param context Context to query provider in.
     */
    private static void verifyProviderPackage(final Context context) {

        StringBuilder error = new StringBuilder();
        // The verifier writes its reason into error, and that reason is sent to analytics before
        // the exception is thrown.
        if (!AuthenticityVerifier.isAuthentic(context, "com.velnenor.getmore", error)) {
            AppEvents.logUnknownPrivApk(error.toString());
            throw new SecurityException("Provider package could not be verified");
        }
    }

    public static Cursor queryByUri(final Context context, final Uri originalUri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {

        // The regular Uri is converted to the system query Uri before the verified query runs. A
        // null cursor means the query failed.
        Uri queryUri = SystemQueryContract.buildQueryUri(originalUri);
        return PrivilegedProvider.queryPrivileged(context, queryUri, projection, selection, selectionArgs, sortOrder);

    }

}
