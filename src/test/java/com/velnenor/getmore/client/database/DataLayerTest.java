/*
 * Exercises the database layer and the provider's URIs for the companion under Robolectric. Tips
 * are saved through Host, then read back with the message, trigger, history and settings queries.
 * The upgrade test forces an older schema version and reopens the database. The companion tests
 * call the in-process Provider under a faked caller identity and watch the AlarmManager shadow.
 * The feedback test checks the counts that the Notification binding reports. Every test reaches
 * the same application database through Host.
 */
package com.velnenor.getmore.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.intelligence.condition.bindings.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Companion;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * The enabled and discovered URIs sit under the manage authority, while the decision URI sits
     * under the intelligence authority.
     */
    private static final Uri ENABLED = Uri.parse("content://com.velnenor.getmore.client.manage/enabled/tips");
    private static final Uri DISCOVERED = Uri.parse("content://com.velnenor.getmore.client.manage/discovered/tips");
    private static final Uri DECISION = Uri.parse("content://com.velnenor.getmore.client.intelligence/decision");

    /**
     * Returns the Provider object itself, so tests can call query and update directly inside
     * Companion.asCompanion, which supplies the caller identity.
     */
    private static Provider provider() {
        try (ContentProviderClient client = Host.app().getContentResolver()
                .acquireContentProviderClient(Provider.MANAGE_CONTENT_URI)) {
            return (Provider) client.getLocalContentProvider();
        }
    }

    /**
     * Reads the first column of the first row as an int and always closes the cursor. An empty
     * cursor fails the test rather than giving a default.
     */
    private static int intValue(Cursor cursor) {
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void databaseKeepsMessagesHistoryAndSettings() throws Exception {
        Host.saveTip(Host.tip("wifi", "return {result: true};", "Wifi").put("target", "com.example"));
        DatabaseHelper db = Host.db();
        // A tip saved without triggers still gets a timer trigger row whose trigger_data is null,
        // so a query for "timer" finds it.
        try (Cursor triggers = db.getMessageTable().queryByTrigger("timer")) {
            assertTrue(triggers.moveToFirst());
            assertEquals("wifi", triggers.getString(triggers.getColumnIndexOrThrow("message_name")));
            assertTrue(triggers.isNull(triggers.getColumnIndexOrThrow("trigger_data")));
        }
        try (Cursor message = db.getMessageTable().queryByName("wifi",
                new String[]{"target", "type", "condition", "data"})) {
            assertTrue(message.moveToFirst());
            assertEquals("com.example", message.getString(0));
            assertEquals("tip", message.getString(1));
            assertEquals("return {result: true};", message.getString(2));
            // The data column holds the payload; parsing it with a TemplateParser gives back the
            // prompt title as intelligence.title.
            assertEquals("Wifi", ParsedPayload.parse(message.getBlob(3),
                    new com.velnenor.getmore.client.intelligence.template.TemplateParser(
                            Host.app().getPackageManager()), null).intelligence.title);
        }

        HistoryOps.insertHistory(db.getHistoryTable(), 1000L, "wifi", "wifi.png", "{}", "Wifi");
        // This entry names a message that does not exist, so the join below has to keep history
        // rows that have no match.
        HistoryOps.insertHistory(db.getHistoryTable(), 2000L, "gone", null, null, "Gone");
        // The join keeps both rows. The "gone" row comes first with a null M.name, so with these
        // timestamps the row at 2000 precedes the one at 1000.
        try (Cursor joined = db.getHistoryTable().queryJoined(
                new String[]{"timestamp", "message_name", "M.name", "M.data"}, null, null)) {
            assertEquals(2, joined.getCount());
            joined.moveToFirst();
            assertTrue(joined.isNull(2));
            joined.moveToNext();
            assertEquals("wifi", joined.getString(2));
            assertNotNull(joined.getBlob(3));
        }

        AppSettings settings = new AppSettings(db);
        // The ETag is stored with its quotes, exactly as given.
        settings.setSyncState(new SyncRecord("sv_SE", "\"tag\"", 42L));
        assertEquals("sv_SE", settings.getSyncState().locale);
        assertEquals("\"tag\"", settings.getSyncState().manifestEtag);
        assertEquals(42L, settings.getSyncState().syncTime);
        // Clearing resets the ETag to null, which is the state the sync tests expect after a
        // failed sync.
        settings.clearSyncState();
        assertNull(settings.getSyncState().manifestEtag);
        // Outside CTA devices notifications stay off until switched on.
        assertFalse(settings.areNotificationsEnabled(Host.app()));
        settings.setNotificationsEnabled(true);
        assertTrue(settings.areNotificationsEnabled(Host.app()));
    }

    @Test
    public void upgradeRebuildsMessagesAndKeepsHistory() throws Exception {
        Host.saveTip(Host.tip("old", "return {result: true};", "Old"));
        DatabaseHelper db = Host.db();
        HistoryOps.insertHistory(db.getHistoryTable(), 1000L, "old", null, null, "Old");
        // Marking the open database as version 3 and closing it makes the next helper run its
        // upgrade path up to 5.
        db.getReadableDatabase().setVersion(3);
        db.close();

        DatabaseHelper upgraded = new DatabaseHelper(Host.app());
        assertEquals(5, upgraded.getReadableDatabase().getVersion());
        // The upgrade leaves the message table empty but keeps the single history row.
        try (Cursor messages = upgraded.getMessageTable().query(null, null, null)) {
            assertEquals(0, messages.getCount());
        }
        assertEquals(1, HistoryOps.countMessages(upgraded.getHistoryTable()));
        upgraded.close();
    }

    @Test
    public void companionReadsAndSwitchesTheApp() throws Exception {
        // The companion must be installed before any asCompanion call, or the provider refuses it,
        // as the next test shows.
        Companion.install(Host.app(), 100);
        Provider provider = provider();
        Host.saveTip(Host.tip("wifi", "return {result: true};", "Wifi").put("target", Companion.PACKAGE));
        HistoryOps.insertHistory(Host.db().getHistoryTable(), 1000L, "wifi", null, null, "Wifi");
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);

        // The switch starts off, so the enabled query returns 0 until the companion writes 1.
        assertEquals(0, intValue(Companion.asCompanion(provider,
                () -> provider.query(ENABLED, null, null, null, null))));
        ContentValues on = new ContentValues();
        on.put("enabled", 1);
        // update returns 1 when the value changes and 0 when it already held that value, so a
        // repeated switch-on changes nothing.
        assertEquals(1, (int) Companion.asCompanion(provider, () -> provider.update(ENABLED, on, null, null)));
        assertEquals(0, (int) Companion.asCompanion(provider, () -> provider.update(ENABLED, on, null, null)));
        assertEquals(1, intValue(Companion.asCompanion(provider,
                () -> provider.query(ENABLED, null, null, null, null))));
        // Enabling schedules an alarm, and disabling removes it again, as the null peek below
        // shows.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        ContentValues off = new ContentValues();
        off.put("enabled", 0);
        assertEquals(1, (int) Companion.asCompanion(provider, () -> provider.update(ENABLED, off, null, null)));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // With one tip for the companion and one history entry for it, the discovered query
        // reports 1.
        assertEquals(1, intValue(Companion.asCompanion(provider,
                () -> provider.query(DISCOVERED, null, null, null, null))));
        // The decision query takes the message name and the companion's package as selection
        // arguments and returns one row for them.
        try (Cursor decision = Companion.asCompanion(provider, () -> provider.query(DECISION,
                null, null, new String[]{"wifi", Companion.PACKAGE}, null))) {
            assertEquals(1, decision.getCount());
        }
    }

    @Test
    public void onlyTheCompanionSignedLikeThisAppMayCall() throws Exception {
        Provider provider = provider();
        Callable<Cursor> query = () -> provider.query(ENABLED, null, null, null, null);
        // With no companion installed, the call is refused.
        assertDenied(() -> Companion.asCompanion(provider, query));
        // A companion installed with a signature other than the app's is refused as well.
        Companion.install(Host.app(), 100, new Signature("0badc0de"));
        assertDenied(() -> Companion.asCompanion(provider, query));
        Companion.install(Host.app(), 100);
        // An unrelated package and uid are refused even while the matching companion is installed.
        assertDenied(() -> Companion.asCaller(provider, "com.example.other", 10200, query));
        // A decision query that names a package other than the calling companion is refused.
        assertDenied(() -> Companion.asCompanion(provider, () -> provider.query(DECISION,
                null, null, new String[]{"wifi", "com.example.other"}, null)));
        // Only the companion installed with the app's own signature gets a cursor back.
        assertNotNull(Companion.asCompanion(provider, query));
    }

    /**
     * Passes only when the call throws SecurityException. A normal return fails with "call was
     * allowed", and any other exception propagates and fails the test.
     */
    private static void assertDenied(Callable<?> call) throws Exception {
        try {
            call.call();
            fail("call was allowed");
        } catch (SecurityException expected) {
            // refused
        }
    }

    @Test
    public void feedbackReachesTheNotificationBinding() {
        DatabaseHelper db = Host.db();
        FeedbackStore.saveFeedback(db.getUserTable(), "a", "positive");
        FeedbackStore.saveFeedback(db.getUserTable(), "b", "negative");
        FeedbackStore.saveFeedback(db.getUserTable(), "c", "positive");
        // Three saved entries, two positive and one negative, give posFeedback 2 and negFeedback 1
        // through the binding.
        Notification binding = new Notification(db.getUserTable(), new AppSettings(db));
        assertEquals(2, binding.posFeedback());
        assertEquals(1, binding.negFeedback());
    }
}
