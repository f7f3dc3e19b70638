package com.velnenor.getmore.client.analytics;

import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.network.SyncException;

import java.security.SignatureException;
import java.util.concurrent.TimeoutException;

/**
 * Analytic events for cloud communication.
 */
public class CloudEvents {

    /**
     * Manifest request returned an OK status.
     */
    public static void logManifestStatusOk(final int status) {
        // The status is sent as a decimal string, e.g. 200 becomes "200", in both sinks.
        TagManagerTracker.pushEvent("cloud", "syncManifestStatusOk", status + "");
        CloudAnalytics.logCloudEvent(CloudCategory.OK, "manifest", "statusCode", String.valueOf(status));
    }

    /**
     * Error during local database handling on device.
     */
    public static void logSyncSqliteError(final SQLiteException sqlException) {
        // The message may be null; the data platform stores it as value, which requireFields does
        // not check, so the event is still saved.
        TagManagerTracker.pushEvent("cloud", "syncSqliteError", sqlException.getMessage());
        CloudAnalytics.logCloudEvent(CloudCategory.STATUS_ERROR, "syncSqliteError", null, sqlException.getMessage());
    }

    /**
     * SSL context failures are stored in the EXCEPTION category with type ssl and no message.
     */
    public static void logSslContextError(SyncException e) {
        TagManagerTracker.pushEvent("cloud", "syncSslContextException", e.getMessage());
        CloudAnalytics.logCloudEvent(CloudCategory.EXCEPTION, "ssl", null, e.getMessage());
    }

    /**
     * Manifest request failed with a network error.
     * @param message String
     */
    public static void logManifestNetworkError(String message) {
        TagManagerTracker.pushEvent("cloud", "syncManifestNetworkError", message);
        CloudAnalytics.logCloudEvent(CloudCategory.NETWORK_ERROR, "manifest", null, message);
    }

    /**
     * Resource request returned an error status.
     * @param url   String
     * @param status   int HTTP Status
     */
    public static void logResourceStatusError(String url, int status) {
        // Tag Manager gets url and status in one label, e.g. "url:404"; the data platform keeps
        // url as message and the status as value.
        TagManagerTracker.pushEvent("cloud", "syncResourceStatusError", url + ":" + status);
        CloudAnalytics.logCloudEvent(CloudCategory.STATUS_ERROR, "resource", url, String.valueOf(status));
    }

    /**
     * Resource connection did not work.
     * @param url   String
     * @param message   String
     */
    public static void logResourceNetworkError(String url,String message) {
        TagManagerTracker.pushEvent("cloud", "syncResourceNetworkError", url + ":" + message);
        CloudAnalytics.logCloudEvent(CloudCategory.NETWORK_ERROR, "resource", url, message);
    }

    /**
     * Signature failures share the EXCEPTION category with SSL errors, told apart by type.
     */
    public static void logSignatureError(SignatureException e) {
        TagManagerTracker.pushEvent("cloud", "syncSignatureException", e.getMessage());
        CloudAnalytics.logCloudEvent(CloudCategory.EXCEPTION, "signature", null, e.getMessage());
    }

    /**
     * Timeouts are stored as STATUS_ERROR, not EXCEPTION, under type syncInternalTimeout.
     */
    public static void logTimeoutError(TimeoutException e) {
        TagManagerTracker.pushEvent("cloud", "syncInternalTimeoutError", e.getMessage());
        CloudAnalytics.logCloudEvent(CloudCategory.STATUS_ERROR, "syncInternalTimeout", null, e.getMessage());
    }

    public static void logSyncCompleted(boolean success) {
        // Success is encoded as "1" or "0" for both sinks.
        String succ = success ? "1" : "0";
        TagManagerTracker.pushEvent("cloud", "syncCompleted", succ);
        CloudAnalytics.logCloudEvent(CloudCategory.COMPLETION, "sync", null, succ);
    }

    /**
     * Manifest request returned an error status.
     * @param status int
     */
    public static void logManifestStatusError(final int status) {
        TagManagerTracker.pushEvent("cloud", "syncManifestStatusError", status + "");
        CloudAnalytics.logCloudEvent(CloudCategory.STATUS_ERROR, "manifest", "statusCode", String.valueOf(status));
    }

    /**
     * Manifest request succeeded, but its content was failing.
     */
    public static void logManifestContentError(String message) {
        TagManagerTracker.pushEvent("cloud", "syncManifestContentError", message);
        CloudAnalytics.logCloudEvent(CloudCategory.CONTENT_ERROR, "manifest", null, message);
    }

    /**
     * Cloud communication is failing with status error.
     * @param message   String URI
     * @param status    int HTTP Status
     */
    public static void logMessageStatusError(String message, int status) {
        // The first argument holds the URI; a 503 gives the Tag Manager label "uri:503".
        TagManagerTracker.pushEvent("cloud", "syncMessageStatusError", message + ":" + status);
        CloudAnalytics.logCloudEvent(CloudCategory.STATUS_ERROR, "message", message, String.valueOf(status));
    }

    /**
     * Cloud communication is failing with network error.
     * @param message   String URI
     * @param accumulatedErrorMessage   String
     */
    public static void logMessageNetworkError(String message, String accumulatedErrorMessage) {
        // The URI and the accumulated error are joined with ":" for Tag Manager and kept separate
        // for the data platform.
        TagManagerTracker.pushEvent("cloud", "syncMessageNetworkError", message + ":" + accumulatedErrorMessage);
        CloudAnalytics.logCloudEvent(CloudCategory.NETWORK_ERROR, "message", message, accumulatedErrorMessage);
    }

    /**
     * @param numEvents     int
     */
    public static void logDataplatformUploadSucceeded(int numEvents) {
        // The count goes into value, with the fixed message numEvents.
        String message = String.valueOf(numEvents);
        TagManagerTracker.pushEvent("cloud", "dataplatformUploadSucceeded", message);
        CloudAnalytics.logCloudEvent(CloudCategory.COMPLETION, "dataplatformUpload", "numEvents", message);
    }

    /**
     * @param statusCode     int
     */
    public static void logDataplatformUploadFailed(int statusCode) {
        // Tag Manager action ends in "Fail", while the data platform records category ERROR.
        String message = String.valueOf(statusCode);
        TagManagerTracker.pushEvent("cloud", "dataplatformUploadFail", message);
        CloudAnalytics.logCloudEvent(CloudCategory.ERROR, "dataplatformUpload", "statusCode", message);
    }

}
