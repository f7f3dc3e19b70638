/*
 * Drives the condition engine, action runner, template parser, timer triggers and alarm scheduling
 * end to end under Robolectric. Tips are stored through Host and evaluated off the main thread by
 * a ConditionEngine with a ConditionEvaluator. Each test then reads the stored columns back, and
 * the engine's exported cache shows what the scripts read. Results are stored as codes, as the
 * assertions show: 2 for a result that held, 1 for false, and 3 for a thrown error, a console
 * error or a return value that is not an object. The action tests register activities and a
 * provider with the package manager shadow and inspect the intents that were started.
 */
package com.velnenor.getmore.client.intelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.intelligence.action.ActionRunner;
import com.velnenor.getmore.client.intelligence.condition.ConditionEngine;
import com.velnenor.getmore.client.intelligence.condition.ConditionEvaluator;
import com.velnenor.getmore.client.intelligence.condition.ScriptConditionResult;
import com.velnenor.getmore.client.intelligence.condition.model.TimerCondition;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.service.GetMoreAlarmManager;
import com.velnenor.getset.info.SuggestActionComponent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import standin.Companion;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Reads one column of one named message as a string. An absent message leaves the cursor
     * empty, and getString then throws instead of returning null.
     */
    private static String column(MessageTable table, String name, String column) {
        try (Cursor cursor = table.queryByName(name, new String[]{column})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Evaluates the named tips in one batch on a worker thread and returns the engine's cache as
     * JSON text. The cache is exported inside the try block, before the engine is closed, and each
     * call builds a new engine. The null last argument leaves the engine without a LuvpManager;
     * only the Luvp test in SyncTest supplies one.
     */
    private static String evaluate(String... names) throws Exception {
        DatabaseHelper db = Host.db();
        return Device.offMain(() -> {
            try (ConditionEngine engine =
                         new ConditionEngine(Host.app(), db, new AppSettings(db), null)) {
                new ConditionEvaluator(engine, db.getMessageTable())
                        .evaluateConditions(Arrays.asList(names));
                return engine.exportCache();
            }
        });
    }

    @Test
    public void evaluatesABatchAndStoresEachResult() throws Exception {
        // The script returns data, monitors and a timer trigger along with its result, and each of
        // these lands in its own column or trigger row.
        Host.saveTip(Host.tip("shown", "return {result: minDaysRunning(0), data: {city: 'Lund'},"
                + " monitors: ['screenOn'], triggers: [{name: 'timer', data: {start: 5}}]};", "Shown"));
        // A thrown error and a non-object return both end as result 3, each with its own reason.
        Host.saveTip(Host.tip("throws", "throw new Error('boom');", "Throws"));
        Host.saveTip(Host.tip("scalar", "return 5;", "Scalar"));

        String cache = evaluate("shown", "throws", "scalar");

        MessageTable table = Host.db().getMessageTable();
        // Result 2 marks a condition that held.
        assertEquals("2", column(table, "shown", "condition_result"));
        // Both condition_data and monitors are stored as compact JSON text with quoted keys.
        assertEquals("{\"city\":\"Lund\"}", column(table, "shown", "condition_data"));
        assertEquals("[\"screenOn\"]", column(table, "shown", "monitors"));
        // The script's own timer trigger leaves exactly one row, which carries the data
        // {"start":5}, unlike the default timer row whose data is null.
        try (Cursor triggers = table.queryTriggersFor("shown")) {
            assertEquals(1, triggers.getCount());
            triggers.moveToFirst();
            assertEquals("timer", triggers.getString(triggers.getColumnIndexOrThrow("trigger")));
            assertEquals("{\"start\":5}", triggers.getString(triggers.getColumnIndexOrThrow("trigger_data")));
        }
        assertEquals("3", column(table, "throws", "condition_result"));
        assertTrue(column(table, "throws", "condition_reason").contains("boom"));
        assertEquals("3", column(table, "scalar", "condition_result"));
        assertEquals("Return type must be json object", column(table, "scalar", "condition_reason"));
        // The default script's cache holds what the checks read.
        assertTrue(new JSONObject(cache).has("Time:daysRunning"));

        // Results that compare equal are one in a set, whatever their monitors.
        assertEquals(1, new HashSet<>(Arrays.asList(
                ScriptConditionResult.fromJson(new JSONObject("{result: true, monitors: ['screenOn']}")),
                ScriptConditionResult.fromJson(new JSONObject("{result: true}")))).size());
    }

    @Test
    public void mobileTotalsWithoutStatsDoNotExceed() throws Exception {
        Companion.install(Host.app(), 100);
        // With no usage statistics recorded, totalStatsMobileExceeds(7, 0) is false, so the
        // negated result holds and is stored as 2.
        Host.saveTip(Host.tip("mobile", "return {result: !_Network.totalStatsMobileExceeds(7, 0)};", "Mobile"));

        evaluate("mobile");

        assertEquals("2", column(Host.db().getMessageTable(), "mobile", "condition_result"));
    }

    @Test
    public void falseResultsAndConsoleErrors() throws Exception {
        // 100000 days of running cannot have passed, so this check is false and is stored as 1.
        Host.saveTip(Host.tip("notYet", "return {result: minDaysRunning(100000)};", "Not yet"));
        // A console.error turns an otherwise true result into result 3, with the logged text in
        // the reason.
        Host.saveTip(Host.tip("logs", "console.error('bad state'); return {result: true};", "Logs"));

        evaluate("notYet", "logs");

        MessageTable table = Host.db().getMessageTable();
        assertEquals("1", column(table, "notYet", "condition_result"));
        assertEquals("3", column(table, "logs", "condition_result"));
        assertTrue(column(table, "logs", "condition_reason").contains("bad state"));
    }

    @Test
    public void debugSkipsPassTheTimeChecks() throws Exception {
        // minDaysRunning(100000) alone would fail, yet with the timeChecks mock skip stored, all
        // three checks pass and the result is 2.
        Host.saveTip(Host.tip("skipped", "return {result: minDaysRunning(100000)"
                + " && timeOfDayChecks(0, 0) && minDaysSinceThisShown(100000)};", "Skipped"));
        // The skip is written into the same database the engine reads, so it has to be stored
        // before evaluate runs.
        com.velnenor.getmore.client.database.MockSkipSettings skips =
                new com.velnenor.getmore.client.database.MockSkipSettings(Host.db());
        skips.setMockSkip("timeChecks", true);

        evaluate("skipped");

        assertEquals("2", column(Host.db().getMessageTable(), "skipped", "condition_result"));
    }

    @Test
    public void modulesComeFromStoredScripts() throws Exception {
        Host.db().getResourceTable();
        android.content.ContentValues values = new android.content.ContentValues();
        // The row is named greeting.js while the script asks for Require('greeting'), so the
        // lookup adds the suffix. The row's data is a script expression whose value becomes the
        // module.
        values.put("name", "greeting.js");
        values.put("version", new byte[]{1});
        values.put("data", "({word: 'hej'})".getBytes("UTF-8"));
        Host.db().getReadableDatabase().insert("resource", null, values);
        // A missing module yields undefined rather than throwing, since the whole expression still
        // comes out true.
        Host.saveTip(Host.tip("usesModule", "return {result: Require('greeting').word === 'hej'"
                + " && Require('missing') === undefined};", "Module"));

        String cache = evaluate("usesModule");

        assertEquals("2", column(Host.db().getMessageTable(), "usesModule", "condition_result"));
        // Loaded modules appear in the cache under "Require:" plus their name.
        assertEquals("hej", new JSONObject(cache).getJSONObject("Require:greeting").getString("word"));
    }

    @Test
    public void actionScriptStartsItsActivity() throws Exception {
        Context app = Host.app();
        ComponentName wifi = new ComponentName("com.android.settings", "com.android.settings.Wifi");
        // The activity is registered with a filter for the settings action that includes
        // CATEGORY_DEFAULT, because implicit activity starts only match filters carrying that
        // category.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wifi);
        IntentFilter filter = new IntentFilter("android.settings.WIFI_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wifi, filter);

        // The action script runs off the main thread, and the intent it started is read back
        // afterwards from the application shadow.
        Device.offMain(() -> {
            ActionRunner.run(app, "wifi", "Intent.startActivity('android.settings.WIFI_SETTINGS');");
            return null;
        });

        assertEquals("android.settings.WIFI_SETTINGS",
                shadowOf(Host.app()).getNextStartedActivity().getAction());

        // Days may have spaces after their commas; each is shifted up by one, 7 wraps to 1.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SuggestActionComponent.suggestActivity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SuggestActionComponent.suggestActivity,
                new IntentFilter("com.velnenor.getset.ACTION_SUGGEST"));
        Device.offMain(() -> {
            // The days part "0, 6, 7" becomes 1, 7 and 1, and the repeated 1 appears only once,
            // which gives "1,7".
            ActionRunner.run(app, "suggest", "XperiaActions.startActions('time', 'wifi', '22:00, 07:00;0, 6, 7');");
            return null;
        });
        assertEquals("1,7", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("suggest_time_days"));
    }

    /** The settings app's action data: one action with its sub-actions. */
    public static class ActionData extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] args) {
            return 0;
        }

        /**
         * Returns one row holding "on,off" only when the URI ends in wifi. Any other action gets
         * an empty cursor with the requested columns.
         */
        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("wifi")) {
                // MatrixCursor rejects a row whose length differs from the column count, so
                // callers must ask for exactly one column.
                cursor.addRow(new Object[]{"on,off"});
            }
            return cursor;
        }
    }

    @Test
    public void subActionsOfKnownAndUnknownActions() throws Exception {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The provider is created under this authority, so XperiaActions reaches it through the
        // content resolver.
        info.authority = "com.velnenor.getset.info";
        org.robolectric.Robolectric.buildContentProvider(ActionData.class).create(info);
        com.velnenor.getmore.client.intelligence.condition.bindings.XperiaActions actions =
                new com.velnenor.getmore.client.intelligence.condition.bindings.XperiaActions(Host.app());

        // A known action gives a two-element array: first the action name, then its sub-actions
        // string exactly as the provider returned it.
        assertEquals("[{\"action\":\"wifi\"},{\"subActions\":\"on,off\"}]", actions.subActions("wifi"));
        // An action with no row gives an empty object rather than an array.
        assertEquals("{}", actions.subActions("bluetooth"));
    }

    @Test
    public void templatesTakeTheirValuesFromConditionData() throws Exception {
        TemplateParser parser = new TemplateParser(Host.app().getPackageManager());
        // Each ${name} takes its value from the condition data JSON. Numbers render as plain text,
        // so 3 gives "3 days".
        assertEquals("Rain in Lund, 3 days",
                parser.render("Rain in ${city}, ${days} days", "{\"city\":\"Lund\",\"days\":3}"));
        try {
            // A variable missing from the data fails with its name in the message instead of being
            // replaced by an empty string.
            parser.render("Rain in ${town}", "{\"city\":\"Lund\"}");
            fail();
        } catch (TemplateException expected) {
            assertTrue(expected.getMessage().contains("town"));
        }
        try {
            // An opening "${" without a closing "}" fails as well.
            parser.render("Rain in ${city", "{\"city\":\"Lund\"}");
            fail();
        } catch (TemplateException expected) {
            // unclosed variable
        }
    }

    @Test
    public void timerWindowsPlaceTheAlarm() throws Exception {
        // Both windows are placed relative to now: "later" starts 2 hours ahead, while "over"
        // started 3 hours ago and ran for 1 hour, so it ended 2 hours ago.
        long now = System.currentTimeMillis();
        long hour = TimeUnit.HOURS.toMillis(1);
        Host.saveTip(Host.tip("later", "return {result: false};", "Later"));
        Host.saveTip(Host.tip("over", "return {result: false};", "Over"));
        MessageTable table = Host.db().getMessageTable();
        table.saveTriggers("later", Collections.singletonList(
                new TimerCondition(new JSONObject().put("start", now + 2 * hour).put("length", hour))));
        table.saveTriggers("over", Collections.singletonList(
                new TimerCondition(new JSONObject().put("start", now - 3 * hour).put("length", hour))));
        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));

        // The alarm goes to the start of the earliest future window, now plus 2 hours, with a
        // 10-minute window. The window that has already ended is ignored.
        GetMoreAlarmManager.scheduleAlarm(Host.app(), table, now);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 2 * hour, alarm.triggerAtTime);
        assertEquals(TimeUnit.MINUTES.toMillis(10), alarm.getWindowLengthMs());

        table.deleteMessage("later");
        // With only the ended window left, the next alarm falls 24 hours after now.
        GetMoreAlarmManager.scheduleAlarm(Host.app(), table, now);
        assertEquals(now + 24 * hour, alarms.getNextScheduledAlarm().triggerAtTime);

        // fromJson takes JSON text. The window counts as active at its start but no longer at
        // start plus length.
        TimerCondition window = TimerCondition.fromJson(
                new JSONObject().put("start", now).put("length", hour).toString());
        assertTrue(window.isActiveAt(now));
        assertFalse(window.isActiveAt(now + hour));
        // Text that does not parse yields a condition that is active at any time.
        assertTrue(TimerCondition.fromJson("not json").isActiveAt(now));
    }
}
