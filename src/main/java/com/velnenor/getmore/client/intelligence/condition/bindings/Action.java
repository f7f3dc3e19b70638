/*
 * Answers, by reflection, whether a named class in the action bindings package has a public method
 * of a given name that is marked for script access.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

/**
 * Tells condition scripts which calls the action scripts of their tips can make.
 */
public class Action {

    public static final String NAME = "_Action";

    /**
     * True when the action binding (e.g. "Intent") has a script method of that name (e.g.
     * "startActivity").
     */
    @JavascriptInterface
    public boolean supports(String binding, String method) {
        try {
            // The binding name is appended to the package name, and getMethods also lists
            // inherited public methods. A same-named method without the annotation does not count.
            Class<?> bindingClass = Class.forName(
                    "com.velnenor.getmore.client.intelligence.action.bindings." + binding);
            for (Method m : bindingClass.getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            // Unknown binding
        }
        // Both an unknown binding and a missing or unannotated method end here with false.
        return false;
    }
}
