/*
 * Base for condition triggers that gives them value semantics, so triggers can be compared and
 * used as set or map keys.
 */
package com.velnenor.getmore.client.intelligence.condition.model;

import android.text.TextUtils;

/**
 * A trigger that makes a message's condition run again: a name ("timer" or "never") and its
 * parameters as JSON text, or null. Two triggers are equal when both match.
 */
public abstract class NamedCondition {
    private final String name;
    private final String params;

    protected NamedCondition(String name, String params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NamedCondition)) {
            return false;
        }
        NamedCondition condition = (NamedCondition) other;
        // name must be non-null. params are compared null-safe, so two triggers without params are
        // equal.
        return name.equals(condition.name) && TextUtils.equals(params, condition.params);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: null params hash to 0, so equal triggers hash alike.
        return name.hashCode() * 31 + (params != null ? params.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Example: a timer with data {"start":5} prints as timer{"start":5}, while a never trigger
        // prints as never.
        return params != null ? name + params : name;
    }
}
