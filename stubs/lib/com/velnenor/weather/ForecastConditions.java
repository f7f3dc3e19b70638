/*
 * Stand-in for the weather service client library and its server, which cannot be had here. It
 * makes no network call: a city is a 0.1 degree cell of the location, and the weather is clear,
 * sunny by day and a clear night by night, at the local solar time of that cell.
 */
package com.velnenor.weather;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastConditions {
    private final long epochDay;

    ForecastConditions(long epochDay) {
        this.epochDay = epochDay;
    }

    /**
     * {"weatherCode": 1 (sunny), "epochDay": days since 1970-01-01}.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("weatherCode", 1).put("epochDay", epochDay);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
