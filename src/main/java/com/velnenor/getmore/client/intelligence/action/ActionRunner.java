/*
 * Runs one named script action in a fresh ActionSession and turns its failures into critical bug
 * reports instead of exceptions. Try-with-resources closes the session before any catch block
 * runs. Only InterruptedException reaches the caller, and a script timeout ends the whole process.
 */
package com.velnenor.getmore.client.intelligence.action;

import android.content.Context;

import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.Logger;

import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ActionRunner {
    public static void run(Context context, String title, String script) throws InterruptedException {
        try (ActionSession session = new ActionSession(context)) {
            Logger.logVerbose("Executing action: " + title);
            // Passing null input means the script's Strings.get() returns null.
            session.execute(script, null);
        } catch (JSONException e) {
            BugEvents.logCriticalBug("Internal error executing action for " + title + ": " + e);
        } catch (ConditionException e) {
            BugEvents.logCriticalBug("Action " + title + " has script error: " + e);
        } catch (TimeoutException e) {
            BugEvents.logCriticalBug(
                    "Fatal error, action " + title + " timed out evaluating script");
            Logger.logError("Terminating process due to potential script hang");
            System.exit(1);
        }
    }
}
