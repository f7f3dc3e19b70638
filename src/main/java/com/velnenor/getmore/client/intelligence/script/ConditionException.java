/*
 * Carries a script error message back to whoever asked for the evaluation.
 */
package com.velnenor.getmore.client.intelligence.script;

public class ConditionException extends Exception {
    public ConditionException(String message) {
        super(message);
    }
}
