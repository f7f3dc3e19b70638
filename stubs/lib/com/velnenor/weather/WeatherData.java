/*
 * Stand-in for the weather service client library and its server, which cannot be had here. It
 * makes no network call: a city is a 0.1 degree cell of the location, and the weather is clear,
 * sunny by day and a clear night by night, at the local solar time of that cell.
 */
package com.velnenor.weather;

import java.util.ArrayList;

public class WeatherData {
    static final long DAY_MILLIS = 86400000L;

    private final CurrentConditions current;
    private final ArrayList<ForecastConditions> forecasts = new ArrayList<>();

    WeatherData(double longitude, long now) {
        // Local solar time: 15 degrees of longitude per hour.
        long localTime = now + (long) (longitude / 15 * 3600000);
        current = new CurrentConditions(localTime);
        for (int day = 1; day <= 3; day++) {
            forecasts.add(new ForecastConditions(localTime / DAY_MILLIS + day));
        }
    }

    public CurrentConditions getCurrentConditions() {
        return current;
    }

    public ArrayList getForecasts() {
        return forecasts;
    }
}
