package com.velnenor.getmore.client.intelligence.template;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.getmore.client.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of mini template engine.
 */
public class TemplateParser {
    /**
     * Used to load string resources from other installed packages.
     */
    private final PackageManager packageManager;

    /**
     * Constructs a template parser with a package manager.
     * Required for source type resolution.
     * @param pm package manager.
     */
    public TemplateParser(PackageManager pm) {
        packageManager = pm;
    }

    /**
     * Goes through a source array and returns the first non-empty string it resolves.
     * @param jArray an array of JSONObject sources
     * @return the first non-empty resolved string, or an empty string
     */
    private String resolveSourceArray(JSONArray jArray) {
        // Stays empty if the array is empty or no source resolves.
        String parsedString = "";
        String app;
        String strValue;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject src = (JSONObject) jArray.get(i);
                // A missing "app" or "string" throws JSONException, which ends the whole scan;
                // later entries are not tried.
                app = src.getString("app");
                strValue = src.getString("string");

                if (strValue != null && app != null) {
                    //Parse this specific app
                    try {
                        Resources remoteResources = packageManager
                                .getResourcesForApplication(app);
                        // getIdentifier gives 0 for an unknown name, so getString then throws
                        // NotFoundException and the next source is tried.
                        int id = remoteResources.getIdentifier(strValue, "string", app);
                        parsedString = remoteResources.getString(id);

                        // An empty string counts as unresolved and falls through to the next
                        // source.
                        if (!TextUtils.isEmpty(parsedString)) {
                            //We found a string for this source, exit!
                            return parsedString;
                        }
                    } catch (Resources.NotFoundException | PackageManager.NameNotFoundException
                            et) {
                        // A missing package or resource only skips this source.
                        Logger.logVerbose("Exception in parseSourceArray " + et.getMessage());
                    }
                }
            } catch (JSONException e) {
                //Malformed source entry. Return empty string.
                return parsedString;
            }
        }
        return parsedString;
    }

    /**
     * Takes a template and a JSONobject as a string and returns the same template where
     * all the
     * variables ${var} has been replaced with their matching value in jsonString.
     * If the template does not match the jsonString it throws TemplateException.
     * @param template some string with { date: "${Require:date}" }
     * @param jsonString this would have { "Require:date": "Last year" }
     * @return String with replaced values
     * @throws TemplateException when unable to parse
     */
    public String render(String template, String jsonString) throws TemplateException {
        // A null template yields null rather than an exception.
        if (template == null) {
            return null;
        }
        JSONObject jsonObject;
        try {
            // A null jsonString acts as an empty object, so any variable then fails with "Did not
            // find key".
            jsonObject =
                    jsonString != null ? new JSONObject(jsonString) : new JSONObject();
        } catch (JSONException e) {
            throw new TemplateException(e.getMessage());
        }

        // Example: template { date: "${Require:date}" } with {"Require:date":"Last year"} renders
        // { date: "Last year" }.
        CharReader reader = new CharReader(template);
        StringBuilder stringBuilder = new StringBuilder();

        boolean inVariable = false;
        String variable = "";

        while (reader.hasNext()) {
            char ch = reader.next();

            if (!inVariable) {
                // A '$' as the last character is copied literally. The peeked character is
                // consumed, so "$${x}" copies "$$" and then "{x}" as plain text.
                if (ch == '$' && reader.hasNext()) {
                    char peek = reader.next();
                    if (peek == '{') {
                        inVariable = true;
                    } else {
                        stringBuilder.append(ch);
                        stringBuilder.append(peek);
                    }
                } else {
                    stringBuilder.append(ch);
                }
            } else if (ch == '}') {
                try {
                    // A missing key makes get throw JSONException, reported below as "Did not find
                    // key".
                    Object object = jsonObject.get(variable);
                    if (object == null) {
                        throw new TemplateException(
                                "Malformed template. No valid Key found");
                    }
                    // An object value is a source holder; its "src" array is resolved against
                    // other apps' resources. A missing "src" also ends in "Did not find key".
                    if (object instanceof JSONObject) {
                        //A source object contains an array of source objects. Choose first
                        // non-empty string.
                        JSONObject sourceObject = (JSONObject) object;
                        String value = resolveSourceArray(sourceObject.getJSONArray("src"));
                        stringBuilder.append(value);
                    } else {
                        // Other values are appended as text; the number 3 becomes "3", and an
                        // array becomes its JSON text.
                        stringBuilder.append(object);
                    }
                } catch (JSONException e) {
                    throw new TemplateException("Did not find key: " + variable);
                }
                inVariable = false;
                variable = "";
            } else {
                // Everything up to the first '}' is the key, with no nesting: "${a${b}}" looks up
                // "a${b" and then copies "}".
                variable += ch;
            }
        }
        // An unclosed variable such as "${date" is an error, not literal text.
        if (inVariable) {
            throw new TemplateException(
                    "Malformed template. We are still inside the variable");
        }
        return stringBuilder.toString();
    }
}
