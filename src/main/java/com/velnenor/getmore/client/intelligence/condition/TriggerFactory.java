package com.velnenor.getmore.client.intelligence.condition;

import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;
import com.velnenor.getmore.client.intelligence.condition.model.NeverCondition;
import com.velnenor.getmore.client.intelligence.condition.model.TimerCondition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the triggers from json to condition objects.
 */
public final class TriggerFactory {
    /**
     * Creates a trigger from a JSONObject
     * @param object trigger object with a name and optional data
     * @return NamedCondition
     */
    public static NamedCondition parseTrigger(JSONObject object) {
        // Stays null when "name" is missing.
        NamedCondition trigger = null;
        try {
            String name = object.getString("name");
            // Data is optional; a non-object value becomes null.
            JSONObject data = object.optJSONObject("data");
            trigger = createTrigger(name, data);
        } catch (JSONException e) {
            // Ignore
        }
        return trigger;
    }

    /**
     * Parses a JSONArray of triggers returned by the script engine result.
     * @param array JSON array of trigger objects.
     * @return a list of triggers
     */
    public static List<NamedCondition> parseTriggers(JSONArray array) {
        List<NamedCondition> triggers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that produce no trigger are dropped, so the list may be shorter than the
            // array.
            JSONObject object = array.optJSONObject(i);
            NamedCondition trigger = object != null ? parseTrigger(object) : null;
            if (trigger != null){
                triggers.add(trigger);
            }
        }
        return triggers;
    }

    /**
     * Creates a trigger from name and data
     * @param name corresponding name
     * @param data corresponding data
     * @return NamedCondition
     */
    public static NamedCondition createTrigger(String name, JSONObject data) {
        NamedCondition result = null;
        // Name must not be null; a switch on a null String throws NullPointerException.
        switch (name){
        case "timer":
            result = new TimerCondition(data);
            break;
        case "never":
            result = new NeverCondition();
            break;
        }
        // Null for any name other than "timer" or "never"; callers must handle it.
        return result;
    }
}
