package com.velnenor.getmore.client.intelligence.condition;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.analytics.ConditionEvents;
import com.velnenor.getmore.client.analytics.Diagnostics;
import com.velnenor.getmore.client.analytics.TimingEvents;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PowerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evaluates scripts and update the messages state.
 */
public class ConditionEvaluator {

    private final Diagnostics debugRecorder;
    /**
     * Fixed at construction; when true, evaluation neither writes to the store nor logs events.
     */
    private final boolean hasDebugRecorder;
    private final MessageTable conditionStore;
    private final ConditionEngine engine;

    /**
     * Creates a new evaluator.
     * @param engine the script engine to evaluate against.
     * @param conditionStore table to get/set message state.
     */
    public ConditionEvaluator(ConditionEngine engine, MessageTable conditionStore) {
        this(engine, conditionStore, null);
    }

    /**
     * Creates a new evaluator.
     * @param engine the script engine to evaluate against.
     * @param conditionStore table to get/set message state.
     * @param debugRecorder if set do extra recording of the currently evaluated conditions.
     */
    public ConditionEvaluator(ConditionEngine engine, MessageTable conditionStore,
            Diagnostics debugRecorder) {
        this.engine = engine;
        this.debugRecorder = debugRecorder;
        this.conditionStore = conditionStore;
        this.hasDebugRecorder = debugRecorder != null;
    }

    /**
     * Creates a list of triggers by fetching them from the given table.
     */
    private List<NamedCondition> loadTriggers(String messageName) {
        List<NamedCondition> triggers = new ArrayList<>();
        try (Cursor cursor = conditionStore.queryTriggersFor(messageName)) {
            // Both columns must exist, or this throws IllegalArgumentException.
            int triggerIndex = cursor.getColumnIndexOrThrow("trigger");
            int dataIndex = cursor.getColumnIndexOrThrow("trigger_data");
            while (cursor.moveToNext()) {
                String triggerName = cursor.getString(triggerIndex);
                JSONObject objectData = null;
                if (!cursor.isNull(dataIndex)) {
                    try {
                        // Malformed data is dropped and the trigger is created with null data.
                        objectData = new JSONObject(cursor.getString(dataIndex));
                    } catch (JSONException e) {
                        // Ignore, proceed with objectData = null
                    }
                }
                // createTrigger gives null for names other than "timer" and "never", and that
                // result is added as is.
                triggers.add(TriggerFactory.createTrigger(triggerName, objectData));
            }
            return triggers;
        }
    }

    /**
     * Evaluates a single script against the engine and updates the status.
     * @param name name of the message
     * @param script the script to execute
     * @param type type of the message
     * @param lastStatus the last condition status
     */
    private void evaluateOne(String name, String script, String type, ConditionStatus lastStatus){
        ConditionStatus newStatus;
        // This object is both the script's Context and the context passed to the debug recorder.
        JSONObject debugContext = new JSONObject();
        boolean endProcess = false;
        try {
            // The script engine may throw this without declaring it.
            if (false) {
                throw (TimeoutException) null;
            }
            debugContext.put("name", name);
            if (lastStatus.state != null) {
                // The stored state is passed as an object, so scripts read Context.state as JSON.
                // Malformed stored state throws JSONException and ends in an error status.
                debugContext.put("state", new JSONObject(lastStatus.state));
            }

            newStatus = engine.evaluate(script, debugContext);
            PowerLog.logPowerMeasurement(name + " evaluated to:" + newStatus);
            Logger.logVerbose(name + " evaluated to: " + newStatus);
        } catch (JSONException e) {
            // Every failure path clears the stored monitors right away (not in a recorder run),
            // apart from the diff below.
            clearMonitors(name);
            // Error status, code 3, with the exception message as reason.
            newStatus = new ConditionStatus(e.getMessage());
            BugEvents.logCriticalBug("Internal error for condition " + name  + ": " + e);
        } catch (ConditionException e) {
            clearMonitors(name);
            newStatus = new ConditionStatus(e.getMessage());
            Logger.logWarning("Condition " + name + " has script error: " + newStatus.reason);
        } catch (TimeoutException e) {
            clearMonitors(name);
            newStatus = new ConditionStatus(e.getMessage());
            BugEvents.logCriticalBug("Fatal error, condition " + name +
                    " timed out evaluating script and will be blocked");
            // Exit is deferred until the status below has been handled, so the error result is
            // written before the process ends.
            endProcess = true;
        }

        // With a debug recorder this is a dry run: nothing is stored or logged.
        if (!hasDebugRecorder) {
            ConditionChange diff = lastStatus.diff(newStatus);

            if (diff.statusChanged) {
                // All five status columns are written together, even if only one changed.
                ContentValues values = newStatus.toContentValues();
                conditionStore.updateMessage(name, values);
            }

            if (diff.triggersChanged) {
                // When saved, a null or empty trigger list is stored as a single timer trigger.
                conditionStore.saveTriggers(name, newStatus.triggersOrTimer());
            }

            if (diff.resultChanged) {
                ConditionEvents.logConditionResult(name, type, lastStatus.triggers,
                        MessageTable.stateName(newStatus.result),
                        newStatus.reason, newStatus.triggers);
            }
        }

        // On non-debug builds a recorder suppresses storing and records nothing.
        if (hasDebugRecorder && Diagnostics.isDebugBuild) {
            debugRecorder.addContext(name, debugContext);
            JSONObject result;
            if (newStatus instanceof ScriptConditionResult) {
                result = ((ScriptConditionResult) newStatus).json;
            } else {
                result = new JSONObject();
                try {
                    result.put("result", MessageTable.stateName(newStatus.result))
                            .put("reason", newStatus.reason);
                } catch (JSONException e) {
                    // Ignore
                }
            }
            debugRecorder.addResult(name, result);
        }

        if (endProcess){
            Logger.logError("Terminating process due to potential script hang");
            // Exits the whole process; remaining names in the current batch are not evaluated.
            System.exit(1);
        }
    }

    /**
     * Clears the "watch-list" for a message.
     * @param name of the message
     */
    private void clearMonitors(String name) {
        // A debug recorder run is dry and writes nothing.
        if (hasDebugRecorder) {
            return;
        }
        ContentValues values = new ContentValues();
        values.putNull("monitors");
        conditionStore.updateMessage(name,values);
    }

    /**
     * Evaluates the conditions in list.
     * @param list of message names to execute
     */
    public void evaluateConditions(List<String> list) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        PowerLog.logPowerMeasurement("evaluateConditions");
        // Every column here must match a getColumnIndexOrThrow call below.
        String[] projection = new String[]{
                "name",
                "condition",
                "condition_result",
                "condition_state",
                "condition_data",
                "condition_reason",
                "type",
                "monitors"
        };

        // Names that are not in the table are silently skipped; rows are evaluated in cursor
        // order.
        try(Cursor cursor = conditionStore.queryByNames(projection, list)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int scriptIndex = cursor.getColumnIndexOrThrow("condition");
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int lastResultIndex = cursor.getColumnIndexOrThrow("condition_result");
            int lastStateIndex = cursor.getColumnIndexOrThrow("condition_state");
            int lastDataIndex = cursor.getColumnIndexOrThrow("condition_data");
            int lastReasonIndex = cursor.getColumnIndexOrThrow("condition_reason");
            int monitorsIndex = cursor.getColumnIndexOrThrow("monitors");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);

                // loadTriggers opens a second cursor for each row while this one is still open.
                ConditionStatus lastStatus = new ConditionStatus(
                        cursor.getInt(lastResultIndex),
                        cursor.getString(lastStateIndex),
                        cursor.getString(lastDataIndex),
                        cursor.getString(lastReasonIndex),
                        cursor.getString(monitorsIndex),
                        loadTriggers(name)
                );
                evaluateOne(name, cursor.getString(scriptIndex), cursor.getString(typeIndex),
                        lastStatus);
            }
        }
        // With a recorder, the engine cache is saved instead of timing being logged.
        if (hasDebugRecorder) {
            debugRecorder.addCache(engine);
            debugRecorder.save();
        } else {
            long timeSpentInMillis = System.currentTimeMillis() - startTime;
            TimingEvents.logConditionsEvaluateTime(timeSpentInMillis);
        }
        PowerLog.logPowerMeasurement("evaluateConditions finished");
    }
}
