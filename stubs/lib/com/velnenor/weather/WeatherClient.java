/*
 * Stand-in for the weather service client library and its server, which cannot be had here. It
 * makes no network call: a city is a 0.1 degree cell of the location, and the weather is clear,
 * sunny by day and a clear night by night, at the local solar time of that cell.
 */
package com.velnenor.weather;

import android.location.Location;

import java.util.Locale;

public class WeatherClient {

    /**
     * The city of a location as "lat,lng" rounded to a tenth of a degree, or null without a
     * location.
     */
    public String getCityId(Location location) {
        return location == null ? null : String.format(Locale.US, "%.1f,%.1f",
                location.getLatitude(), location.getLongitude());
    }

    /**
     * The weather of a city, or null for a missing or unknown city.
     */
    public WeatherData getWeather(String cityId) {
        if (cityId == null) {
            return null;
        }
        String[] latLng = cityId.split(",");
        try {
            // Only the longitude is read, so the latitude never changes the weather, unlike a real
            // forecast for a place.
            return new WeatherData(Double.parseDouble(latLng[1]), System.currentTimeMillis());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
