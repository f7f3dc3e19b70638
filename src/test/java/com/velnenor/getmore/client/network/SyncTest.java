/*
 * Runs the sync, event upload and diagnostics upload tasks against a local CloudServer that serves
 * files from a temporary folder. Each test starts the server with one wifi tip and two resources
 * and installs the companion. It then runs a task off the main thread and checks the database, the
 * stored settings and the requests the server logged. The server's tamper and minAppVersion fields
 * change its replies to drive the failure paths, and the server is closed after every test.
 */
package com.velnenor.getmore.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.Settings;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.intelligence.condition.ConditionEngine;
import com.velnenor.getmore.client.intelligence.condition.ConditionEvaluator;
import com.velnenor.getmore.client.service.LuvpManager;
import com.velnenor.getmore.client.service.SyncTasks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.CRC32;

import standin.Device;
import standin.CloudServer;
import standin.Companion;
import standin.LuvpService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new server is started for every test and closed after it, so request logs never carry over
     * from one test to the next.
     */
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        Companion.install(Host.app(), 100);
        File tips = folder.newFolder("tips");
        File resources = folder.newFolder("resources");
        // The tip's card names wifi.png, which the resources folder supplies; no tip names
        // common.js, yet it is still fetched.
        Files.write(new File(tips, "wifi.json").toPath(), Host.tip("wifi", "return {result: true};",
                "Wifi").put("card", new JSONObject().put("title", "Wifi").put("description", "On")
                .put("image", "wifi.png")).toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(resources, "wifi.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(resources, "common.js").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        cloud = new CloudServer(folder.getRoot()).start();
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    /**
     * Counts the rows and closes the cursor even if getCount throws.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void syncStoresTheCloudsTipsThenAsksOnlyForChanges() throws Exception {
        // The first sync stores the tip and both resources along with the manifest ETag.
        Device.offMain(() -> SyncTasks.runSync(Host.app()));

        DatabaseHelper db = Host.db();
        assertEquals(1, count(db.getMessageTable().query(null, "name='wifi'", null)));
        assertEquals(2, count(db.getResourceTable().queryResource("wifi.png", null))
                + count(db.getResourceTable().queryResource("common.js", null)));
        AppSettings settings = new AppSettings(db);
        assertNotNull(settings.getSyncState().manifestEtag);
        assertEquals(100, settings.getDataplatformSampleRate());
        assertTrue(settings.isDataplatformDoUpload());

        // A second sync costs exactly one request and leaves one message, since the stored ETag
        // lets the unchanged manifest be skipped.
        int requests = cloud.requests.size();
        Device.offMain(() -> SyncTasks.runSync(Host.app()));
        assertEquals(requests + 1, cloud.requests.size());
        assertEquals(1, count(db.getMessageTable().query(null, null, null)));
    }

    @Test
    public void aMessageThatFailsItsSignatureIsNotStored() throws Exception {
        // With tamper set, signature checks fail, so no message is stored and the manifest ETag
        // stays null.
        cloud.tamper = true;
        Device.offMain(() -> SyncTasks.runSync(Host.app()));

        DatabaseHelper db = Host.db();
        assertEquals(0, count(db.getMessageTable().query(null, null, null)));
        assertNull(new AppSettings(db).getSyncState().manifestEtag);
    }

    @Test
    public void aRequiredUpdateStopsLaterSyncs() throws Exception {
        // Once the stored minimum version is above the app's, later syncs send no request at all,
        // even after the server lowers it back to 0.
        cloud.minAppVersion = 9999999;
        Device.offMain(() -> SyncTasks.runSync(Host.app()));
        assertEquals(9999999, new AppSettings(Host.db()).getMinAppVersion());

        cloud.minAppVersion = 0;
        int requests = cloud.requests.size();
        Device.offMain(() -> SyncTasks.runSync(Host.app()));
        assertEquals(requests, cloud.requests.size());
    }

    @Test
    public void ctaDevicesNeitherSyncNorUpload() throws Exception {
        // With ro.velnenor.cta set, none of the three tasks contacts the server, even though an
        // event is waiting to be uploaded.
        ShadowSystemProperties.override("ro.velnenor.cta", "true");
        UserEvents.logInboxViewed();
        Device.offMain(() -> {
            SyncTasks.runSync(Host.app());
            SyncTasks.uploadEvents(Host.app());
            SyncTasks.uploadDiagnostics(Host.app());
            return null;
        });
        assertTrue(cloud.requests.isEmpty());
    }

    @Test
    public void recordedEventsAreUploadedAndThenDropped() throws Exception {
        Device.offMain(() -> SyncTasks.runSync(Host.app()));
        DatabaseHelper db = Host.db();
        // Event writes happen asynchronously, so the test waits for them to settle before
        // counting. The events the first sync recorded form the baseline that the inbox event is
        // added to.
        Device.settle();
        int synced = count(db.getDataPlatformTable().query(null, null, null, null));
        UserEvents.logInboxViewed();
        Device.until(() -> count(db.getDataPlatformTable().query(null, null, null, null)) == synced + 1);

        Device.offMain(() -> {
            SyncTasks.uploadEvents(Host.app());
            return null;
        });

        assertEquals(1, cloud.analytics.size());
        JSONArray events = new JSONArray(cloud.analytics.get(0));
        // All pending events go up in one batch, the synced events plus the inbox view, with the
        // inbox event first.
        assertEquals(synced + 1, events.length());
        assertEquals("inbox", events.getJSONObject(0).getString("category"));
        // The upload request carries the sample rate in its query string.
        assertTrue(cloud.requests.get(cloud.requests.size() - 1).contains("upload_sample_rate=100"));
        // Only the event that logs the upload itself is left.
        Device.until(() -> count(db.getDataPlatformTable().query(null, null, null, null)) == 1);
        try (Cursor left = db.getDataPlatformTable().query(new String[]{"data"}, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("cloud", new JSONObject(new String(left.getBlob(0), StandardCharsets.UTF_8))
                    .getString("event_type"));
        }
    }

    @Test
    public void diagnosticsAreUploadedAndRemembered() throws Exception {
        // ANDROID_ID is set so the diagnostics key is predictable: the id, a slash, then a build
        // string.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Device.offMain(() -> SyncTasks.runSync(Host.app()));

        Device.offMain(() -> {
            SyncTasks.uploadDiagnostics(Host.app());
            return null;
        });

        // Exactly one diagnostics file is sent, keyed by id and build, and its result object holds
        // an entry for the wifi tip.
        assertEquals(Collections.singleton("a1b2/1.2.A.0.44"), cloud.diagnostics.keySet());
        String sent = cloud.diagnostics.get("a1b2/1.2.A.0.44");
        assertTrue(new JSONObject(sent).getJSONObject("result").has("wifi"));
        // The checksum of what was sent is kept, so the same file is not sent again.
        CRC32 crc = new CRC32();
        // The CRC32 of the UTF-8 bytes of the sent text must equal the stored checksum, so any
        // change of encoding would make an unchanged file look new.
        crc.update(sent.getBytes(StandardCharsets.UTF_8));
        assertEquals(crc.getValue(), new AppSettings(Host.db()).getDiagnosticsChecksum());
    }

    @Test
    public void luvpProfileAndFactReachTheScripts() throws Exception {
        // The installed service is given a version string, a profile that includes android_id, and
        // a fact object.
        LuvpService luvp = LuvpService.install(Host.app(), "1.2.2",
                "{\"gender\":\"f\",\"android_id\":\"x\"}", "{\"market\":\"SE\"}");
        Host.saveTip(Host.tip("luvp", "return {result: _Luvp.isAvailable(),"
                + " data: {profile: JSON.parse(_Luvp.getProfile()), fact: JSON.parse(_Luvp.getFact())}};",
                "Luvp"));
        DatabaseHelper db = Host.db();

        // The evaluation runs on a worker while luvp::serve is handed to Device.offMain alongside
        // it. The manager is created inside that work and given to the engine, where the other
        // tests pass null.
        Device.offMain(() -> {
            LuvpManager manager = LuvpManager.create(Host.app());
            try (ConditionEngine engine = new ConditionEngine(Host.app(), db, new AppSettings(db), manager)) {
                new ConditionEvaluator(engine, db.getMessageTable())
                        .evaluateConditions(Collections.singletonList("luvp"));
            }
            return null;
        }, luvp::serve);

        try (Cursor message = db.getMessageTable().queryByName("luvp",
                new String[]{"condition_result", "condition_data"})) {
            message.moveToFirst();
            // Result 2 shows that _Luvp.isAvailable() returned true.
            assertEquals(2, message.getInt(0));
            JSONObject data = new JSONObject(message.getString(1));
            assertEquals("f", data.getJSONObject("profile").getString("gender"));
            // android_id is removed from the profile before scripts see it, while other fields
            // such as gender pass through unchanged.
            assertFalse(data.getJSONObject("profile").has("android_id"));
            assertEquals("SE", data.getJSONObject("fact").getString("market"));
        }
    }
}
