/*
 * Pairs a ScriptEngine with the JavaScript bindings an action script may call. The constructor
 * creates the engine and registers the bindings. execute sets the script's input string and then
 * evaluates. close releases the engine, and a second close does nothing.
 */
package com.velnenor.getmore.client.intelligence.action;

import android.content.Context;
import android.util.ArrayMap;

import com.velnenor.getmore.client.intelligence.action.bindings.Intent;
import com.velnenor.getmore.client.intelligence.action.bindings.Settings;
import com.velnenor.getmore.client.intelligence.action.bindings.Strings;
import com.velnenor.getmore.client.intelligence.action.bindings.Toast;
import com.velnenor.getmore.client.intelligence.action.bindings.XperiaActions;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.intelligence.script.ScriptEngine;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ActionSession implements AutoCloseable {
    private ScriptEngine engine;
    private final Strings strings;

    public ActionSession(Context context) {
        engine = ScriptEngine.create(context);
        // Keys are the binding objects and values are the names scripts see them under, which is
        // the way registerBindings reads each entry.
        Map bindings = new ArrayMap();
        bindings.put(new Intent(context), Intent.NAME);
        bindings.put(new Settings(context), Settings.NAME);
        bindings.put(new XperiaActions(context), XperiaActions.NAME);
        // Unlike the other bindings, this one is kept in a field so execute can change its value
        // before each evaluation.
        strings = new Strings();
        bindings.put(strings, Strings.NAME);
        bindings.put(new Toast(context), Toast.NAME);
        engine.registerBindings(bindings);
    }

    public void execute(String script, String input)
            throws JSONException, ConditionException, InterruptedException, TimeoutException {
        // This must come before evaluate so the script reads this call's input rather than the
        // previous one.
        strings.set(input);
        engine.evaluate(script);
    }

    @Override
    public void close() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }
}
