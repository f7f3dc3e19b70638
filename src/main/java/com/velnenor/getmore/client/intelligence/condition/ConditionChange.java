package com.velnenor.getmore.client.intelligence.condition;

import android.text.TextUtils;

import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The actual differences between two ConditionStatus.
 */
class ConditionChange {
    /**
     * True if there is a change in either <code>result</code>, <code>reason</code>
     * or the trigger names.
     */
    boolean resultChanged;
    /**
     * True if there is a change in <code>result</code>, <code>reason</code>,
     * <code>state</code>, <code>data</code> or <code>monitors</code>.
     */
    boolean statusChanged;
    /**
     * True if triggers is not a exactly the same.
     */
    boolean triggersChanged;

    ConditionChange(ConditionStatus oldStatus, ConditionStatus newStatus) {
        // A change in result or reason also counts as a status change.
        if (oldStatus.result != newStatus.result ||
            !TextUtils.equals(oldStatus.reason, newStatus.reason)) {
            resultChanged = true;
            statusChanged = true;
        } else {
            if(!TextUtils.equals(oldStatus.state, newStatus.state) ||
                !TextUtils.equals(oldStatus.data, newStatus.data) ||
                !TextUtils.equals(oldStatus.monitors, newStatus.monitors)) {
                statusChanged = true;
            }
        }
        // This may still set resultChanged even when result and reason are equal.
        compareTriggers(oldStatus.triggers, newStatus.triggers);
    }

    private void compareTriggers(List<NamedCondition> originTriggers,
            List<NamedCondition> updatedTriggers) {
        // Null and an empty list count as a change, since only one of them is null.
        if(originTriggers == null && updatedTriggers == null) {
            // No change.
            return;
        } else if (originTriggers == null || updatedTriggers == null
                || originTriggers.size() != updatedTriggers.size()){
            triggersChanged = true;
            resultChanged = true;
        } else if (originTriggers.size() == 1) {
            NamedCondition one = originTriggers.get(0);
            NamedCondition anotherOne = updatedTriggers.get(0);
            // triggersChanged follows equals, but resultChanged only when the name differs.
            triggersChanged = !one.equals(anotherOne);
            resultChanged |= !one.getName().equals(anotherOne.getName());
        } else {
            // Compare the triggers and their names as sets.
            Set<NamedCondition> original = new HashSet<>();
            Set<String> originalNames = new HashSet<>();
            for (NamedCondition t : originTriggers) {
                original.add(t);
                originalNames.add(t.getName());
            }
            for (NamedCondition t : updatedTriggers) {
                original.remove(t);
                originalNames.remove(t.getName());
            }
            triggersChanged = !original.isEmpty();
            // |= keeps a true already set by the result or reason check.
            resultChanged |= !originalNames.isEmpty();
        }
    }
}
