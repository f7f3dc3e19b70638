/*
 * Content provider that answers three read URIs on two authorities: a decision lookup in the
 * message table, the notification-enabled flag, and a message count from the history table. Each
 * query first resolves the URI, then fills in or checks the requested columns, then verifies the
 * caller before reading data. Only the enabled URI accepts updates; an update toggles
 * notifications, adjusts scheduling and logs the change. Insert, delete and getType always throw.
 * The static verificationDisabled flag, when true, skips the package checks and the scheduler
 * calls for every instance in the process.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.analytics.AppEvents;
import com.velnenor.getmore.client.service.SyncTasks;
import com.velnenor.getmore.util.AppEnabledChecker;
import com.velnenor.getmore.common.AuthenticityVerifier;

import java.util.Arrays;
import java.util.List;

public class Provider extends ContentProvider {
    public static final Uri MANAGE_CONTENT_URI = Uri.parse("content://com.velnenor.getmore.client.manage");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int DECISION = 1;
    private static final int ENABLED = 2;
    private static final int COUNT_MESSAGES = 3;

    /**
     * When true, both package checks pass without verification and update skips resetAlarms and
     * rescheduleJobs; being static, it applies to all provider instances.
     */
    private static boolean verificationDisabled = false;

    /**
     * Assigned only in onCreate, and only when the app is enabled.
     */
    private DatabaseHelper dbHelper;

    static {
        URI_MATCHER.addURI("com.velnenor.getmore.client.intelligence", "decision", DECISION);
        URI_MATCHER.addURI("com.velnenor.getmore.client.manage", "enabled/tips", ENABLED);
        URI_MATCHER.addURI("com.velnenor.getmore.client.manage", "discovered/tips", COUNT_MESSAGES);
    }

    /**
     * Any requested column missing from the URI's list throws; an unmatched URI already throws
     * IllegalStateException inside getSupportedColumns.
     */
    private void checkColumns(int match, String[] columns) {
        String[] availableColumns = getSupportedColumns(match);
        List<String> available = Arrays.asList(availableColumns);

        for (String col : columns) {
            if (!available.contains(col)) {
                throw new IllegalArgumentException("Unsupported column: " + col);
            }
        }
    }

    /**
     * Verifies a package named in the request arguments, unlike verifyCallingPackage, which
     * verifies the binder caller.
     */
    private void verifyPackage(String packageToCheck) {
        if (!verificationDisabled) {
            if (!AuthenticityVerifier.isAuthentic(getContext(), packageToCheck, null)) {
                throw new SecurityException("Package " + packageToCheck + " failed authenticity verification");
            }
        }
    }

    /**
     * Each URI code has a fixed column list, which query uses both as the default projection and
     * as the whitelist for explicit projections.
     */
    private String[] getSupportedColumns(int match) {
        switch (match) {
            case DECISION:
                return new String[]{
                        "condition_result",
                        "condition_data"
                };
            case ENABLED:
                return new String[]{
                        "enabled"
                };
            case COUNT_MESSAGES:
                return new String[]{
                    "count"
                };
            default:
                throw new IllegalStateException("Not supported");
        }
    }

    /**
     * The caller must be exactly com.velnenor.getmore and must also pass authenticity. A null
     * calling package fails the equals test.
     */
    private void verifyCallingPackage() {
        if (!verificationDisabled) {
            String caller = getCallingPackage();
            if (!"com.velnenor.getmore".equals(caller)
                    || !AuthenticityVerifier.isAuthentic(getContext(), caller, null)) {
                throw new SecurityException("Package " + caller + " failed authenticity verification");
            }
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Returning false leaves dbHelper unassigned.
        if (!AppEnabledChecker.isEnabled(context)) {
            return false;
        }
        dbHelper = new DatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);

        String[] columns;
        // For example, a null or empty projection on the enabled URI becomes {"enabled"}.
        if (projection == null || projection.length == 0) {
            columns = getSupportedColumns(match);
        } else {
            columns = projection;
            checkColumns(match, columns);
        }

        switch (match) {
            case ENABLED: {
                verifyCallingPackage();

                // The arrays follow the projection length, but only slot 0 is filled, always under
                // the name "enabled".
                String[] columnNames = new String[columns.length];
                Object[] values = new Object[columns.length];
                columnNames[0] = "enabled";
                // The flag is returned as an integer, 1 for enabled and 0 for disabled.
                values[0] = new AppSettings(dbHelper).areNotificationsEnabled(getContext()) ? 1 : 0;

                MatrixCursor cursor = new MatrixCursor(columnNames, values.length);
                cursor.addRow(values);
                return cursor;
            }

            case DECISION: {
                verifyCallingPackage();

                String packageArg;
                String nameArg;

                // At least two arguments are needed: the first is the message name, the last is
                // the package.
                if (selectionArgs == null || selectionArgs.length < 2) {
                    throw new IllegalArgumentException("Missing selectionArgs for uri: " + uri);
                }
                // The calling package is passed as the last selection argument
                packageArg = selectionArgs[selectionArgs.length - 1];

                if (packageArg == null) {
                    throw new SecurityException("Calling package name is null");
                }
                // This second check applies to the package from the arguments, on top of the
                // caller check above.
                verifyPackage(packageArg);

                nameArg = selectionArgs[0];
                // The caller's selection string and sortOrder are ignored in favour of this fixed
                // filter; for example, args {"tipA", "pkg.x"} match rows with name tipA and target
                // pkg.x.
                return dbHelper.getMessageTable().query(columns,
                        "name=? AND target=?",
                        new String[]{nameArg, packageArg});
            }

            case COUNT_MESSAGES: {
                verifyCallingPackage();

                String[] columnNames = new String[columns.length];
                Object[] values = new Object[columns.length];
                columnNames[0] = "count";
                // The count comes from the history table.
                values[0] = HistoryOps.countMessages(dbHelper.getHistoryTable());

                MatrixCursor cursor = new MatrixCursor(columnNames, values.length);
                cursor.addRow(values);
                return cursor;
            }

            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Known URIs throw IllegalStateException and unknown ones IllegalArgumentException, so
        // callers can tell an unsupported operation from a bad URI; delete and update follow the
        // same split.
        switch (URI_MATCHER.match(uri)) {
            case ENABLED:
            case DECISION:
            case COUNT_MESSAGES:
                throw new IllegalStateException("Not supported");

            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case ENABLED:
            case DECISION:
            case COUNT_MESSAGES:
                throw new IllegalStateException("Not supported");

            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case ENABLED:
                verifyCallingPackage();

                if (values == null) {
                    throw new IllegalArgumentException("Missing values for uri: " + uri);
                }
                if (!values.containsKey("enabled")) {
                    throw new IllegalArgumentException("Missing column: enabled");
                }

                boolean updated = false;
                AppSettings settings = new AppSettings(dbHelper);
                // Only 1 and 0 are accepted; any other integer throws in the default branch.
                int value = values.getAsInteger("enabled");
                Context context = getContext();
                switch (value) {
                    case 1:
                        // Nothing happens if the setting already has the requested state, so no
                        // events are logged and 0 is returned.
                        if (!settings.areNotificationsEnabled(context)) {
                            settings.setNotificationsEnabled(true);
                            updated = true;
                            // Only the scheduler call is gated by the flag; tracker initialization
                            // and event logging still run.
                            if (!verificationDisabled) {
                                SyncTasks.resetAlarms(context);
                            }
                            TagManagerTracker.initialize(context);
                            AppEvents.logEnable();
                        }
                        break;

                    case 0:
                        if (settings.areNotificationsEnabled(context)) {
                            settings.setNotificationsEnabled(false);
                            updated = true;
                            if (!verificationDisabled) {
                                SyncTasks.rescheduleJobs(context);
                            }
                            AppEvents.logDisable();
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Unsupported value: " + value);
                }
                // Reports one changed row only when the setting actually flipped.
                return updated ? 1 : 0;

            case DECISION:
            case COUNT_MESSAGES:
                throw new IllegalStateException("Not supported");

            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    /**
     * Not part of provider interface, package-private.
     */
    DatabaseHelper getDbHelper() {
        return dbHelper;
    }
}
