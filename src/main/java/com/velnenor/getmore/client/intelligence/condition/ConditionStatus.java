package com.velnenor.getmore.client.intelligence.condition;

import android.content.ContentValues;

import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the current condition state/fields of a script.
 */
class ConditionStatus  {
    public final String state;
    public final String data;
    public final String monitors;
    public final int result;
    public final String reason;
    public final List<NamedCondition> triggers;

    /**
     * Creates a new ConditionStatus.
     *
     * @param result A status code for the condition result.
     * @param state The internal state of the script.
     * @param data User data
     * @param reason A status text if the condition did not match or an error happened.
     * @param monitors Monitors required for this script
     * @param triggers a list of triggers or null. Used to trigger reevaluation.
     */
    public ConditionStatus(int result, String state, String data, String reason, String monitors,
            List<NamedCondition> triggers) {
        this.result = result;
        this.state = state;
        this.data = data;
        this.reason = reason;
        this.monitors = monitors;
        // A read-only view. Null stays null, and ConditionChange treats null as differing from an
        // empty list.
        this.triggers = triggers != null ? Collections.unmodifiableList(triggers) : null;
    }

    /**
     * Creates an error ConditionStatus (status code 3) with just a reason.
     *
     * @param reason The reason for the error
     */
    public ConditionStatus(String reason) {
        // Code 3 marks an error; fromJson only produces 1 (false) or 2 (true).
        this(3, null, null, reason, null, null);
    }

    /**
     * Creates a map from this status.
     */
    ContentValues toContentValues(){
        // Triggers are not included; they are saved separately through saveTriggers.
        ContentValues values = new ContentValues();
        values.put("condition_data", data);
        values.put("monitors", monitors);
        values.put("condition_result", result);
        values.put("condition_reason", reason);
        values.put("condition_state", state);
        return values;
    }

    /**
     * Computes the difference between two ConditionStatus.
     * @param newStatus the new condition status
     * @return conditionChange
     */
    ConditionChange diff(ConditionStatus newStatus) {
        return new ConditionChange(this, newStatus);
    }

    /**
     * If there's no list of triggers this will return a list with a timer trigger.
     * Otherwise the <code>triggers</code> that were previously set.
     * @return list of triggers or timer trigger.
     */
    List<NamedCondition> triggersOrTimer() {
        List<NamedCondition> list;
        // Null and empty lists both fall back to a single timer trigger.
        if (triggers != null && !triggers.isEmpty()) {
            list = triggers;
        } else {
            list = new ArrayList<>();
            list.add(TriggerFactory.createTrigger("timer", null));
        }
        return list;
    }
}
