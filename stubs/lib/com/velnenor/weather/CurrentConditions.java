/*
 * Stand-in for the weather service client library and its server, which cannot be had here. It
 * makes no network call: a city is a 0.1 degree cell of the location, and the weather is clear,
 * sunny by day and a clear night by night, at the local solar time of that cell.
 */
package com.velnenor.weather;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentConditions {
    private final int hour;

    CurrentConditions(long localTime) {
        hour = (int) (localTime % WeatherData.DAY_MILLIS / 3600000);
    }

    /**
     * {"weatherCode": 1 (sunny) from 6 to 18 h, else 33 (clear night), "hour": local hour}.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("weatherCode", hour >= 6 && hour < 18 ? 1 : 33)
                    .put("hour", hour);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
