/*
 * Runs one full sync on a background thread. It fetches the manifest with the stored etag, acts on
 * the status, and then hands the parsed message and resource lists to a SyncManager. Only a full
 * success stores a new SyncRecord with the locale, new etag and time, so after a partial sync the
 * old etag stays and the next run fetches the full manifest again. A 304 counts as success and
 * only updates the sync time, and upload sampling is refreshed from the manifest on 200 and 304.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.SyncRecord;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PowerLog;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.client.analytics.CloudEvents;
import com.velnenor.getmore.cta.CtaRequirements;
import com.velnenor.getmore.sync.response.SyncManifest;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public class SyncTask {
    private static final Random random = new Random();

    /**
     * Rates outside 0 to 100 are ignored. A changed rate, or a first one when the stored value is
     * -1, is saved and a new upload decision is drawn. With rate 25, a nextFloat() below 0.25
     * enables upload, so about one device in four uploads; 0 never enables it and 100 always does.
     * An unchanged rate keeps the earlier decision.
     */
    private static void applySampleRate(AppSettings controller, int rate) {
        if (rate < 0 || rate > 100) {
            return;
        }
        int currentRate = controller.getDataplatformSampleRate();
        if (currentRate == -1 || currentRate != rate) {
            controller.setDataplatformSampleRate(rate);
            controller.setDataplatformDoUpload(random.nextFloat() < rate / 100.0f);
        }
    }

    public static boolean sync(Context context, DatabaseHelper db, AppSettings controller,
            CloudClient cloudClient) throws SyncException, SignatureException, TimeoutException {
        // Must run off the main thread; the assertion comes before any network or database work.
        ThreadUtils.assertOnBackgroundThread();
        PowerLog.logPowerMeasurement("Sync started:" + ServiceUrls.VALUE_APP_VERSION);
        // When sync is blocked, nothing is fetched and the stored state is left untouched.
        if (CtaRequirements.isSyncBlocked(context)) {
            Logger.logVerbose("Sync is disabled due to CTA requirements.");
            return false;
        }
        boolean success = false;
        SyncRecord syncState = controller.getSyncState();
        // The locale is captured before downloading and stored with the new etag only on full
        // success.
        String locale = ServiceUrls.getLocale(context);
        String etag = syncState.manifestEtag;

        DownloadResponse manifest;
        try {
            manifest = cloudClient.download(ServiceUrls.getManifestUrl(context), etag);
            PowerLog.logPowerMeasurement(
                    "Sync download:" + manifest.etag + " s:" + manifest.statusCode);
            switch (manifest.statusCode) {
                case 200:
                    applySampleRate(controller, manifest.sampleRate);
                    CloudEvents.logManifestStatusOk(manifest.statusCode);
                    break;
                // Returns early with the sync time updated, while the stored etag and locale stay
                // as they were and messages and resources are not touched.
                case 304:
                    applySampleRate(controller, manifest.sampleRate);
                    CloudEvents.logManifestStatusOk(manifest.statusCode);
                    success = true;
                    controller.setSyncTime(System.currentTimeMillis());
                    return success;
                // Stores the minimum versions and reports failure without reading the body.
                case 403:
                case 501:
                    CloudEvents.logManifestStatusOk(manifest.statusCode);
                    controller.setMinAppVersion(manifest.minAppVersion);
                    controller.setMinServiceVersion(manifest.minServiceVersion);
                    return success;
                // Other statuses are logged as errors and return false. IOExceptions, including a
                // non-https URL from CloudClientImpl, do the same below.
                default:
                    CloudEvents.logManifestStatusError(manifest.statusCode);
                    return success;
            }
        } catch (IOException e) {
            CloudEvents.logManifestNetworkError(e.getMessage());
            return success;
        }

        SyncManifest parsedManifest;
        try {
            // A 200 with no body is a content error, and so is a body that fails to parse.
            if (manifest.body == null) {
                CloudEvents.logManifestContentError("data is null");
                return success;
            }

            parsedManifest = SyncManifest.parseFrom(manifest.body);
        } catch (IOException e) {
            CloudEvents.logManifestContentError(e.getMessage());
            return success;
        }
        // A new verifier is built each sync and its key loading may throw SignatureException. The
        // manifest's baseUrl becomes the base segment of message and resource URLs.
        SyncManager syncManager = new SyncManager(db.getMessageTable(), db.getResourceTable(),
                cloudClient, new SignatureVerifier(context), parsedManifest.baseUrl);

        // Resources sync even if messages failed. Either call may throw, which ends the sync
        // without writing a SyncRecord.
        boolean messagesSynced = syncManager.syncMessages(parsedManifest.messages);
        boolean resourcesSynced = syncManager.syncResources(parsedManifest.resources);
        if (messagesSynced && resourcesSynced) {
            success = true;
            controller.setSyncState(
                    new SyncRecord(locale, manifest.etag, System.currentTimeMillis()));
        }
        return success;
    }
}
