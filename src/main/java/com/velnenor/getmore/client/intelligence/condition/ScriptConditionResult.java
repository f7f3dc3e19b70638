/*
 * Builds a condition status from the JSON object that a condition script returns, and keeps that
 * object for display. fromJson reads each field with lenient helpers, so a missing or wrongly
 * typed field becomes null, a result code of 1 or an empty trigger list instead of an error.
 * equals and hashCode look only at result, state, data and reason, and toString renders the kept
 * JSON.
 */
package com.velnenor.getmore.client.intelligence.condition;

import android.text.TextUtils;

import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ScriptConditionResult represents the result of an evaluated intelligence script.
 * It may contain triggers, a state and the reason why not to continue.
 */
public class ScriptConditionResult extends ConditionStatus {
    /**
     * The script's raw returned object; toString renders it, and the evaluator passes it to the
     * debug recorder.
     */
    public final JSONObject json;

    /**
     * Filled on the first toString call and reused after that.
     */
    private String cachedString;

    private ScriptConditionResult(int result, String state, String data, String reason,
            String monitors, List<NamedCondition> triggers, JSONObject json) {
        super(result, state, data, reason, monitors, triggers);
        this.json = json;
    }

    /**
     * Creates a new ScriptConditionResult from a JSONObject.
     *
     * @param json JSONObject
     *
     * @return the newly created ScriptConditionResult
     */
    public static ScriptConditionResult fromJson(JSONObject json) {
        // For example, {"result":true} gives 2, while {"result":false} or no "result" key gives 1.
        int result = resultCode(json);
        // Only JSON object values are kept, as their JSON text; a string, number or array under
        // "state" or "data" yields null.
        String state = optJsonToString(json, "state");
        String data = optJsonToString(json, "data");
        String reason = json.optString("reason", null);
        String monitors = optJsonArrayToString(json, "monitors");
        List<NamedCondition> trigger = parseTriggers(json);
        return new ScriptConditionResult(result, state, data, reason, monitors, trigger, json);
    }

    private static String optJsonToString(JSONObject json, String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj != null ? obj.toString() : null;
    }

    /**
     * Status code 2 when the script returned a true result, otherwise 1.
     */
    private static int resultCode(JSONObject json) {
        boolean result = json.optBoolean("result");
        return result ? 2 : 1;
    }

    private static String optJsonArrayToString(JSONObject json, String key) {
        JSONArray array = null;
        try {
            // getJSONArray throws when the key is missing or its value is not an array; the catch
            // turns both cases into a null monitors value.
            array = json.getJSONArray(key);
        } catch (JSONException e) {
            // Ignore
        }
        return array != null ? array.toString() : null;
    }

    private static List<NamedCondition> parseTriggers(JSONObject root) {
        JSONArray jArray = root.optJSONArray("triggers");
        List<NamedCondition> triggers;
        // A "triggers" array takes precedence; a single "trigger" name is read only when no such
        // array exists.
        if (jArray != null) {
            // An array of triggers. Each trigger has name and data.
            triggers = TriggerFactory.parseTriggers(jArray);
        } else {
            // A single trigger name without data.
            triggers = new ArrayList<>();
            String triggerName = root.optString("trigger", null);
            if (triggerName != null) {
                NamedCondition trigger =
                        TriggerFactory.createTrigger(triggerName, null);
                // createTrigger returns null for names other than "timer" and "never", so unknown
                // names are dropped; the list can be empty but is never null.
                if (trigger != null) {
                    triggers.add(trigger);
                }
            }
        }
        return triggers;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ScriptConditionResult) {
            ScriptConditionResult res = (ScriptConditionResult) other;
            // Equality ignores monitors, triggers and json, so results that differ only there
            // compare equal; hashCode uses the same four fields to stay consistent with it.
            return (this.result == res.result)
                    && (TextUtils.equals(this.state, res.state))
                    && (TextUtils.equals(this.data, res.data))
                    && (TextUtils.equals(this.reason, res.reason));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(result, state, data, reason);
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = json.toString();
        }
        return cachedString;
    }
}
