package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.intelligence.condition.model.NamedCondition;

import java.util.List;

/**
 * Analytic events for condition evaluation results.
 */
public class ConditionEvents {

    /**
     * Joins the names of NamedCondition items as "[a,b,c]"; a null or empty list gives "[]". Any
     * other element type makes the cast throw ClassCastException.
     */
    private static String formatConditions(List list) {
        String message = "[]";
        if (list != null && !list.isEmpty()) {
            final StringBuilder sb = new StringBuilder("[");
            int size = list.size();
            for (int i = 0; i < size; i++) {
                // The comma goes only between items, never after the last.
                sb.append(((NamedCondition) list.get(i)).getName()).append(i < size - 1 ? "," : "");
            }
            message = sb.append("]").toString();
        }
        return message;
    }

    /**
     * GTM event has: category     "intelligence"
     *                action       "conditionResult:" + name
     *                label        result + ":" + triggers + ":" + reason
     * DataPlatform event has: script_name
     *                         script_type
     *                         script_trigger
     *                         result_bool
     *                         result_reason
     *                         result_trigger
     * @param name      script_name
     * @param type      script_type
     * @param previousTriggers script_trigger
     * @param result      result_bool ("true" if met)
     * @param reason  result_reason
     * @param triggers     result_trigger
     */
    public static void logConditionResult(String name, String type, List previousTriggers,
                                          String result, String reason, List triggers) {
        String conditions = formatConditions(previousTriggers);
        String triggerNames = formatConditions(triggers);
        TagManagerTracker.pushEvent("intelligence", "conditionResult:" + name, result + ":" + triggerNames + ":" + reason);
        // Met only when result equals "true" exactly; null or "TRUE" count as false. The formatted
        // lists are never empty strings, so they pass requireFields.
        EngineAnalytics.logEngineResult(name, type, conditions, "true".equals(result), reason, triggerNames);
    }

}
