package com.velnenor.getmore.client.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.velnenor.getmore.client.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregate the last fetched information by the Luvp service.
 *
 * Sanitizes the output and also parses it for readability
 */
public class LuvpManager {

    private final JSONObject profile;
    private final JSONObject fact;

    /**
     * Creates the class by giving responses from the fact & profile requests as JSON formatted strings.
     *
     * @param factResponse The LUV Profile service fact JSON response.
     * @param profileResponse The LUV Profile service profile JSON response.
     */
    public LuvpManager(String factResponse, String profileResponse) {
        Logger.logVerbose("LuvpManager Response with"
                + (factResponse != null ? " " : "out ") + "Fact and with"
                + (profileResponse != null ? "" : "out") + " Profile");
        // Each response is parsed on its own; a bad profile does not affect the fact.
        profile = parseProfile(profileResponse);
        fact = parseFact(factResponse);
    }

    /**
     * Factory method that fetches the latest LUV Profile service responses.
     *
     * @param context The context used to reach the service
     * @return A LuvpManager with the fetched responses, or null if they could not be requested
     */
    public static LuvpManager create(Context context) {
        // This returns null on the main thread or when the service is not installed.
        LuvpResult result = LuvpFetcher.fetchResponse(context);
        // No result when called on the main thread or when the service is not available
        return result == null ? null : new LuvpManager(result.fact, result.profile);
    }

    /**
     * Sanitize the result from the Luvp Fact function.
     *
     * An empty JSON object is returned if the fact is missing or cannot be parsed.
     */
    private JSONObject parseFact(String factResponse) {
        JSONObject fact;
        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(factResponse)) {
            Logger.logVerbose("No LUV Fact returned from Service");
            fact = new JSONObject();
        } else {
            try {
                fact = new JSONObject(factResponse);
            } catch (JSONException e) {
                Logger.logError("Failed to parse the fact response: " + e.getMessage());
                fact = new JSONObject();
            }
        }
        return fact;
    }

    /**
     * Helper method to add fields based on age information, if available
     *
     * @param sanitizedProfile The JSONObject to update
     */
    private void addAgeFields(JSONObject sanitizedProfile) throws JSONException {
        // Both fields are needed; otherwise the profile is left without age fields.
        if (!sanitizedProfile.has("year_of_birth") || !sanitizedProfile.has("profile_generated")) {
            // Age calculations not supported
            return;
        }

        int yearOfBirth = sanitizedProfile.getInt("year_of_birth");
        String profileGenerated = sanitizedProfile.getString("profile_generated");

        Calendar now = Calendar.getInstance();
        Date currentDate = now.getTime();
        Date previousDate = parseDate(profileGenerated);
        if (previousDate == null) {
            return;
        }

        // Reuses the calendar so that the age is taken from the year the profile was generated,
        // not the current year.
        now.setTime(previousDate);
        long diff = currentDate.getTime() - previousDate.getTime();
        // This is truncated toward zero, so 36 hours gives 1 day. A generation date in the future
        // gives a negative or zero count.
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        int mentalAge = now.get(Calendar.YEAR) - yearOfBirth;

        sanitizedProfile.put("profile_mental_age", mentalAge);
        sanitizedProfile.put("days_since_generated", days);
    }

    /**
     * Sanitize the result from the LUVP Profile function
     * <p>
     * The android_id field is removed and age fields are added when available.
     * An empty JSON object is returned if the profile is missing or cannot be parsed.
     */
    private JSONObject parseProfile(String profileResponse) {
        JSONObject profile;

        if (TextUtils.isEmpty(profileResponse)) {
            Logger.logVerbose("No LUV Profile returned from Service");
            profile = new JSONObject();
        } else {
            try {
                profile = new JSONObject(profileResponse);

                // The identifier is dropped before the age fields are added and before the profile
                // leaves this class.
                if (profile.has("android_id")) {
                    profile.remove("android_id");
                }
                // Any JSONException here, for example a year_of_birth that is not an int, discards
                // the whole profile and leaves an empty object.
                addAgeFields(profile);
            } catch (JSONException e) {
                Logger.logError("Failed to parse the profile response: " + e.getMessage());
                profile = new JSONObject();
            }
        }
        return profile;
    }

    @SuppressLint("SimpleDateFormat")
    private Date parseDate(String date) {
        // Parse date from Luvp Service
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date previousDate = null;
        try {
            previousDate = sdf.parse(date);
        } catch (ParseException e) {
            // A null return makes addAgeFields skip both age fields.
            Logger.logError("Could not parse date with format: " + sdf.toPattern());
        }
        return previousDate;
    }

    public JSONObject getFact() {
        // This is never null; a missing or unparsable fact gives an empty object.
        return fact;
    }

    public JSONObject getProfile() {
        return profile;
    }
}
