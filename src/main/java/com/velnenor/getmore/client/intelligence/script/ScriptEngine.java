/*
 * Abstract script evaluator whose factory always returns the WebView-based implementation. Callers
 * create it, register named binding objects, evaluate scripts and close it when finished.
 */
package com.velnenor.getmore.client.intelligence.script;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.json.JSONException;

public abstract class ScriptEngine {
    public static ScriptEngine create(Context context) {
        return new WebViewScriptEngine(context);
    }

    /**
     * The implementation shown returns the script's result parsed as a JSON value.
     */
    public abstract Object evaluate(String script)
            throws JSONException, ConditionException, InterruptedException, TimeoutException;
    public abstract void registerBindings(Map interfaces);
    public abstract void close();

    /**
     * Same as evaluate; its checked exceptions pass through undeclared and unchanged.
     */
    @SneakyThrows
    public Object execute(String script) {
        return evaluate(script);
    }
}
