/*
 * Brings the local message table and resource store in line with the lists in a parsed manifest.
 * Each sync method builds name-to-version maps and lets SyncDiff.computeDiff split them into names
 * to download and names to delete. It deletes first, then downloads, verifies and saves each
 * changed item one at a time. Download errors and non-200 statuses are logged and make the result
 * false without stopping the loop. A signature failure, or running past the time limit, throws and
 * ends the method, and any deletions and saves done before that stay in place.
 */
package com.velnenor.getmore.client.network;

import android.os.SystemClock;

import com.velnenor.getmore.client.analytics.CloudEvents;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.database.ResourceStore;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PowerLog;
import com.velnenor.getmore.sync.response.Attachment;
import com.velnenor.getmore.sync.response.Blob;

import java.io.IOException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncManager {
    /**
     * Each sync method's download loop has 3 minutes (180000 ms), checked after each item.
     */
    private static final long SYNC_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(3);
    private final MessageTable messageTable;
    private final SignatureVerifier verifier;
    private final CloudClient cloudClient;
    private final ResourceStore resourceTable;
    /**
     * Supplied by the manifest and used as the second path segment of every message and resource
     * URL.
     */
    private final String baseUrl;

    public SyncManager(MessageTable messageTable, ResourceStore resourceTable, CloudClient cloudClient,
            SignatureVerifier verifier, String baseUrl) {
        this.messageTable = messageTable;
        this.resourceTable = resourceTable;
        this.cloudClient = cloudClient;
        this.verifier = verifier;
        this.baseUrl = baseUrl;
    }

    public boolean syncMessages(Attachment[] messages)
            throws SyncException, SignatureException, TimeoutException {
        // Duplicate names in the messages keep the last one in both maps. A null array counts
        // as empty, so every stored message gets deleted.
        Map<String, byte[]> existing = messageTable.loadVersions();
        Map<String, byte[]> incoming = new HashMap<>();
        Map<String, Attachment> attachmentMap = new HashMap<>();
        if (messages != null) {
            for (Attachment attachment : messages) {
                incoming.put(attachment.name, attachment.version);
                attachmentMap.put(attachment.name, attachment);
            }
        }

        Set<String> toDownload = new HashSet<>();
        Set<String> toDelete = new HashSet<>();
        SyncDiff.computeDiff(existing, incoming, toDownload, toDelete);

        for (String name : toDelete) {
            Logger.logVerbose("Sync remove message " + name);
            messageTable.deleteMessage(name);
        }

        boolean success = true;
        // The clock starts after the deletions, so only downloads count toward the limit.
        long startTime = SystemClock.elapsedRealtime();
        for (String name : toDownload) {
            Attachment remote = attachmentMap.get(name);
            PowerLog.logPowerMeasurement("syncMessages:" + name);
            try {
                // No etag is sent, so each changed message is fetched in full.
                DownloadResponse response = cloudClient.download(
                        ServiceUrls.getMessageUrl(baseUrl, remote.hash, name), null);
                if (response.statusCode == 200) {
                    // Bad content from parse surfaces as IOException and is logged as a network
                    // error below. A failed or missing verifier throws SignatureException, which
                    // nothing here catches, so it ends the whole sync.
                    Message message = Message.parse(verifier, response.body);
                    Logger.logVerbose("Sync add message " + message.name);
                    messageTable.saveRecord(message);
                } else {
                    CloudEvents.logMessageStatusError(name, response.statusCode);
                    success = false;
                }
            } catch (IOException e) {
                CloudEvents.logMessageNetworkError(name, e.getMessage());
                success = false;
            } finally {
                long currentTime = SystemClock.elapsedRealtime();
                // The check is in finally, so it runs after every item, including failed ones.
                // Example: if the second item finishes at 185000 ms elapsed, that item is already
                // saved and the check then throws before the next item starts.
                if (currentTime - startTime > SYNC_TIMEOUT_MS) {
                    Logger.logVerbose(
                            "Sync messages internal timeout. Time: " + (currentTime - startTime)
                                    + ". Stop syncing messages");
                    throw new TimeoutException("Sync messages internal timeout: "
                            + (currentTime - startTime));
                }
            }
        }
        // True unless some changed message failed to download or returned a status other than 200.
        // Deletions never change it.
        return success;
    }

    public boolean syncResources(Blob[] resources)
            throws SyncException, SignatureException, TimeoutException {
        // Resources are compared by name and version, as messages are.
        Map<String,byte[]> existing = resourceTable.getAllResources();
        Map<String, byte[]> incoming = new HashMap<>();
        // A null array leaves incoming empty, so every stored resource is deleted.
        if (resources != null) {
            for (Blob blob : resources) {
                incoming.put(blob.name, blob.version);
            }
        }

        Set<String> toDownload = new HashSet<>();
        Set<String> toDelete = new HashSet<>();
        SyncDiff.computeDiff(existing, incoming, toDownload, toDelete);

        for (String name : toDelete) {
            Logger.logVerbose("Sync remove resource " + name);
            resourceTable.deleteResource(name);
        }

        boolean success = true;
        long startTime = SystemClock.elapsedRealtime();
        for (String name : toDownload) {
            try {
                // Resource URLs have no hash segment; the name follows baseUrl directly.
                DownloadResponse resourceResponse = cloudClient.download(
                        ServiceUrls.getResourceUrl(baseUrl, name), null);
                if (resourceResponse.statusCode == 200) {
                    // Same handling as for messages: bad content is caught as IOException, and a
                    // signature failure propagates.
                    Resource resource = Resource.parse(verifier, resourceResponse.body);
                    Logger.logVerbose("Sync add resource " + resource.name);
                    resourceTable.saveResource(resource);
                } else {
                    CloudEvents.logResourceStatusError(name, resourceResponse.statusCode);
                    success = false;
                }
            } catch (IOException e) {
                CloudEvents.logResourceNetworkError(name, e.getMessage());
                success = false;
            } finally {
                long currentTime = SystemClock.elapsedRealtime();
                // Same limit as for messages, timed from this method's own loop start.
                if (currentTime - startTime > SYNC_TIMEOUT_MS) {
                    Logger.logVerbose(
                            "Sync resources internal timeout. Time: " + (currentTime - startTime)
                                    + ". Stop syncing resources");
                    throw new TimeoutException("Sync resources internal timeout: "
                            + (currentTime - startTime));
                }
            }
        }
        return success;
    }
}
