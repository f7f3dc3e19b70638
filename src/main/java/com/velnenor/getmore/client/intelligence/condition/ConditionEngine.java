/*
 * Sets up a script engine for condition scripts and runs condition code in it. The constructor
 * creates the engine and registers one Java object under each script-visible name. It then reads
 * the raw default script as UTF-8 and executes it, turning read and script failures into
 * StateException while letting an interruption propagate. After that, evaluate wraps each
 * condition body with a Context variable and turns the JSON object it must return into a
 * ScriptConditionResult. exportCache reads the script-side cache back as JSON, and close releases
 * the engine and clears the field.
 */
package com.velnenor.getmore.client.intelligence.condition;

import android.content.Context;
import android.util.ArrayMap;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.intelligence.condition.bindings.Action;
import com.velnenor.getmore.client.intelligence.condition.bindings.Alarm;
import com.velnenor.getmore.client.intelligence.condition.bindings.Audio;
import com.velnenor.getmore.client.intelligence.condition.bindings.Battery;
import com.velnenor.getmore.client.intelligence.condition.bindings.Build;
import com.velnenor.getmore.client.intelligence.condition.bindings.Call;
import com.velnenor.getmore.client.intelligence.condition.bindings.Condition;
import com.velnenor.getmore.client.intelligence.condition.bindings.Contact;
import com.velnenor.getmore.client.intelligence.condition.bindings.Contribution;
import com.velnenor.getmore.client.intelligence.condition.bindings.Dump;
import com.velnenor.getmore.client.intelligence.condition.bindings.EventLog;
import com.velnenor.getmore.client.intelligence.condition.bindings.Fingerprint;
import com.velnenor.getmore.client.intelligence.condition.bindings.Hardware;
import com.velnenor.getmore.client.intelligence.condition.bindings.History;
import com.velnenor.getmore.client.intelligence.condition.bindings.Luvp;
import com.velnenor.getmore.client.intelligence.condition.bindings.Media;
import com.velnenor.getmore.client.intelligence.condition.bindings.Mock;
import com.velnenor.getmore.client.intelligence.condition.bindings.Network;
import com.velnenor.getmore.client.intelligence.condition.bindings.Notification;
import com.velnenor.getmore.client.intelligence.condition.bindings.Notifications;
import com.velnenor.getmore.client.intelligence.condition.bindings.Personalization;
import com.velnenor.getmore.client.intelligence.condition.bindings.Prefs;
import com.velnenor.getmore.client.intelligence.condition.bindings.Require;
import com.velnenor.getmore.client.intelligence.condition.bindings.Resources;
import com.velnenor.getmore.client.intelligence.condition.bindings.ScriptStates;
import com.velnenor.getmore.client.intelligence.condition.bindings.Settings;
import com.velnenor.getmore.client.intelligence.condition.bindings.Storage;
import com.velnenor.getmore.client.intelligence.condition.bindings.SystemProp;
import com.velnenor.getmore.client.intelligence.condition.bindings.Telephony;
import com.velnenor.getmore.client.intelligence.condition.bindings.Time;
import com.velnenor.getmore.client.intelligence.condition.bindings.WeatherService;
import com.velnenor.getmore.client.intelligence.condition.bindings.XperiaActions;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.intelligence.script.ScriptEngine;
import com.velnenor.getmore.client.service.LuvpManager;
import com.velnenor.getmore.client.util.FileUtils;
import com.velnenor.getmore.client.util.StateException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around ScriptEngine specifically for the conditions.
 */
public class ConditionEngine implements AutoCloseable {
    /**
     * The one engine instance used by evaluate, exportCache and runScript; close sets it to null.
     */
    private ScriptEngine engine;

    /**
     * Instantiates a new ConditionEngine.
     *
     * @param context a context
     * @param dbHelper a DatabaseHelper
     * @param settings AppSettings
     * @param manager LuvpManager
     */
    public ConditionEngine(Context context, DatabaseHelper dbHelper, AppSettings settings,
            LuvpManager manager) throws InterruptedException {
        engine = ScriptEngine.create(context);

        // Each entry maps a binding object to the global name scripts use for it, so the Battery
        // instance is reachable as _Battery. The map is keyed by the object, so two names need two
        // instances, which is why the same message table gets separate wrappers.
        final ArrayMap<Object, String> bindings = new ArrayMap<>();

        bindings.put(new Action(), "_Action");
        bindings.put(new Alarm(context), "_Alarm");
        bindings.put(new Audio(context), "_Audio");
        bindings.put(new Battery(context), "_Battery");
        bindings.put(new Build(), "_Build");
        bindings.put(new Call(context), "_Call");
        // The same message table backs both _Condition and _States.
        bindings.put(new Condition(dbHelper.getMessageTable()), "_Condition");
        bindings.put(new Contact(context), "_Contact");
        bindings.put(new Contribution(context), "_Contribution");
        bindings.put(new Mock(new MockSkipSettings(dbHelper)), "_Mock");
        bindings.put(new Dump(context), "_Dump");
        bindings.put(new EventLog(context), "_EventLog");
        bindings.put(new Fingerprint(context), "_Fingerprint");
        bindings.put(new Hardware(), "_Hardware");
        bindings.put(new History(dbHelper.getHistoryTable()), "_History");
        bindings.put(new Luvp(manager), "_Luvp");
        bindings.put(new Media(context), "_Media");
        bindings.put(new Network(context), "_Network");
        bindings.put(new Notification(dbHelper.getUserTable(), settings), "_Notification");
        bindings.put(new Notifications(context), "_Notifications");
        // Fully qualified because the bare name Package would resolve to java.lang.Package, which
        // every Java file imports implicitly.
        bindings.put(new com.velnenor.getmore.client.intelligence.condition.bindings.Package(
                context), "_Package");
        bindings.put(new Personalization(context), "_Personalization");
        bindings.put(new Prefs(settings), "_Prefs");
        bindings.put(new Require(dbHelper.getResourceTable()), "_Require");
        bindings.put(new Resources(context), "_Resources");
        bindings.put(new ScriptStates(dbHelper.getMessageTable()), "_States");
        bindings.put(new Settings(context), "_Settings");
        bindings.put(new Storage(), "_Storage");
        bindings.put(new SystemProp(), "_SystemProp");
        bindings.put(new Telephony(context), "_Telephony");
        bindings.put(new Time(context, settings), "_Time");
        bindings.put(new WeatherService(context, settings), "_WeatherService");
        bindings.put(new XperiaActions(context), "_XperiaActions");

        // Registered before the default script is executed, so the bindings are in place when it
        // runs.
        engine.registerBindings(bindings);

        String exec;
        try {
            InputStream inputStream = context.getResources().openRawResource(
                    R.raw.condition_engine);
            // The raw resource bytes are decoded as UTF-8 into the default script source.
            exec = new String(FileUtils.readStream(inputStream), "UTF-8");
        } catch (IOException e) {
            // A read failure becomes an unchecked StateException, so construction fails rather
            // than leaving an engine without its default script.
            throw new StateException("Internal error, failed to read default script");
        }

        try {
            // The script engine may throw these without declaring them.
            if (false) {
                // The condition is a constant false, so these throws never run; they exist only so
                // the compiler accepts the checked catch clauses below.
                throw (ConditionException) null;
            }
            if (false) {
                throw (InterruptedException) null;
            }
            engine.execute(exec);
        } catch (ConditionException e) {
            // A script error in the default script surfaces as a StateException carrying the
            // script's message.
            throw new StateException("Script error in default script: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interruption is rethrown as the same object and type, matching the
            // InterruptedException the constructor declares.
            throw sneakyThrow(e);
        } catch (Exception e) {
            // Every other exception, checked or runtime, becomes a StateException whose text
            // includes the exception's toString.
            throw new StateException("Internal error, failed to execute default script: " + e);
        }

    }

    /**
     * Evaluates a condition.
     * @param condition The script to be evaluated
     * @param context The context to evaluate against
     * @return The result of the execution
     * @throws ConditionException if the script does not return a json object
     */
    public ScriptConditionResult evaluate(String condition, JSONObject context)
            throws ConditionException {
        // runScript prefixes the context and wraps the body, so the condition is written as a
        // function body whose return value comes back here.
        Object result = runScript(condition, context);
        // Only a JSON object is accepted; a script returning, for example, a number or a string
        // raises ConditionException instead.
        if (result instanceof JSONObject) {
            return ScriptConditionResult.fromJson((JSONObject) result);
        } else {
            throw new ConditionException("Return type must be json object");
        }
    }

    /**
     * Exports the cache of the engine.
     * @return the cache on format {key: JSON, [...]}
     * @throws JSONException if there's an exception creating the json string.
     */
    public String exportCache() throws JSONException {
        // Serialised on the script side, so a single String crosses back to Java and is parsed
        // again below.
        Object result = engine.execute("JSON.stringify(_Cache.data)");
        if (result instanceof String) {
            JSONObject jsonObject = new JSONObject((String) result);
            // The "Require:common" entry is dropped only from the exported copy; the engine's own
            // cache keeps it.
            jsonObject.remove("Require:common");
            return jsonObject.toString();
        }
        // Any result that is not a String is reported as StateException.
        throw new StateException("Internal error, expected String type");
    }

    Object runScript(String script, JSONObject context) {
        // For context {"name":"a"} and script "return {result:true};" this builds "var
        // Context={"name":"a"}; (function(){\nreturn {result:true};\n})();". The call's value is
        // what the function returns. Wrapping lets scripts use return and keeps their local
        // variables out of the shared scope, while Context is reassigned as a global on every
        // call.
        String wrapped = "var Context=" + context + "; " +
                "(function(){\n" + script + "\n})();";
        return engine.execute(wrapped);
    }

    @Override
    public void close() {
        // The null check and reset make a second close a no-op.
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site, so the checked exception escapes without wrapping or a
        // throws clause. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), so the compiler sees that branch end; this method always throws.
        throw (T) thrown;
    }
}
