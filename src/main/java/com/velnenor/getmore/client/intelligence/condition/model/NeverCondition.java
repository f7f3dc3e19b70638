/*
 * Gives the fixed trigger named "never" with null params, so all instances are equal.
 */
package com.velnenor.getmore.client.intelligence.condition.model;

/**
 * Keeps a message off the timer until it is synced again or its conditions are reset.
 */
public class NeverCondition extends NamedCondition {
    public NeverCondition() {
        super("never", null);
    }
}
