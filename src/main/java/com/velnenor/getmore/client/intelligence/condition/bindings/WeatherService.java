/*
 * Bridges a weather client to JavaScript. Each JavaScript-facing getter asks fetchWeatherSource
 * for data. That method takes the freshest last-known location and reuses the city id kept in
 * AppSettings unless the device has moved far from the stored location. It then caches the fetched
 * WeatherData in weatherSource until reset() is called, so repeated calls return the same
 * conditions. Results are serialized to JSON strings, with "{}" when no data is available, and
 * weatherType turns numeric condition codes into fixed names.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.velnenor.weather.CurrentConditions;
import com.velnenor.weather.ForecastConditions;
import com.velnenor.weather.WeatherClient;
import com.velnenor.weather.WeatherData;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.util.LocationHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * {@code WeatherService} is an interface for the weather library. It gets the weather
 * info and transforms it to a string readable from JS.
 */
public class WeatherService {

    /**
     * All webframework components should be registered under the same object name. This object defines
     * this name.
     */
    public static final String NAME = "_WeatherService";
    private final Context context;
    /**
     * Persists the last looked-up location as a "provider;lat;lng" string together with its city
     * id, so the city lookup can be skipped on later fetches.
     */
    private final AppSettings locationStore;
    /**
     * Cached weather for the current session; null until a fetch succeeds and again after reset().
     */
    private WeatherData weatherSource;
    /**
     * Maps numeric condition codes to names; filled once in the constructor and only read
     * afterwards.
     */
    private final SparseArray<String> weatherTypes;

    /**
     * @param context     The context which to get the current location from.
     */
    public WeatherService(Context context, AppSettings locationStore) {
        this.context = context;
        // Must be created before populateWeatherTypes runs, because that method writes into this
        // map.
        weatherTypes = new SparseArray<>();
        populateWeatherTypes();
        this.locationStore = locationStore;
    }

    /**
     * Returns the more recent of the gps and network last-known fixes, or null when neither
     * provider has one.
     */
    private Location lastKnownLocation(Context context) {
        Location bestCandidate = null;
        // Starting at 0 means a candidate is taken only if its timestamp is positive, and a later
        // provider replaces an earlier one only when strictly newer.
        long bestTime = 0;
        for (String provider : new String[] { "gps", "network" }) {
            Location candidate = LocationHelper.getLastKnownLocation(context, provider);
            if (candidate != null && candidate.getTime() > bestTime) {
                bestCandidate = candidate;
                bestTime = candidate.getTime();
            }
        }
        return bestCandidate;
    }

    /**
     * Reverses the format written in fetchWeatherSource, for example "gps;1.5;2.5" becomes a
     * Location from provider "gps" at latitude 1.5 and longitude 2.5. Any other number of parts
     * yields null.
     */
    private Location parseLocation(String location) {
        String[] data = location.split(";");
        if (data.length != 3) {
            return null;
        } else {
            Location l = new Location(data[0]);
            // A non-numeric part throws NumberFormatException, which is not caught here.
            double lat = Double.parseDouble(data[1]);
            double lng = Double.parseDouble(data[2]);
            l.setLatitude(lat);
            l.setLongitude(lng);
            return l;
        }
    }

    /**
     * The weather source is fetched only when nothing is cached. A null return is not cached, so
     * the next call tries again.
     */
    private WeatherData fetchWeatherSource() {
        if (weatherSource == null) {
            Location loc = lastKnownLocation(context);

            // Without a current fix no stored city can be validated, so the fetch is abandoned.
            if (loc == null) {
                return null;
            }

            String lastLocationLongLat = locationStore.getLastLocationLongLat();
            Location oldLocation = null;
            if (lastLocationLongLat != null) {
                oldLocation = parseLocation(lastLocationLongLat);
            }
            // May be null on first use, which forces a fresh city lookup below.
            String cityId = locationStore.getLastLocationCityId();

            WeatherClient client = new WeatherClient();

            // Look up the city again only when there is no cached one or the device has moved far
            if (oldLocation == null || cityId == null || isFarApart(loc, oldLocation)) {
                StringBuilder sb = new StringBuilder();
                sb.append(loc.getProvider());
                sb.append(";");
                sb.append(loc.getLatitude());
                sb.append(";");
                sb.append(loc.getLongitude());
                // The current fix is saved before the city lookup so the next comparison uses this
                // position.
                locationStore.setLastLocationLongLat(sb.toString());

                cityId = client.getCityId(loc);
                locationStore.setLastLocationCityId(cityId);
            }

            // If getWeather returns null, weatherSource stays null and a later call repeats the
            // whole fetch.
            weatherSource = client.getWeather(cityId);
        }

        return weatherSource;
    }

    private boolean isFarApart(Location loc, Location oldLocation) {
        // Location.distanceTo gives metres, so this is true only when the two points are more than
        // 20 km apart.
        return 20000 < loc.distanceTo(oldLocation);
    }

    /**
     * Forty fixed code-to-name pairs; codes not listed here have no name.
     */
    private void populateWeatherTypes() {
        weatherTypes.put(1, "SUNNY");
        weatherTypes.put(30, "HOT");
        weatherTypes.put(5, "HAZY_SUNSHINE");
        weatherTypes.put(2, "MOSTLY_SUNNY");
        weatherTypes.put(3, "PARTLY_SUNNY");
        weatherTypes.put(4, "INTERMITTENT_CLOUDS");
        weatherTypes.put(21, "PARTLY_SUNNY_WITH_FLURRIES");
        weatherTypes.put(14, "PARTLY_SUNNY_WITH_SHOWERS");
        weatherTypes.put(6, "MOSTLY_CLOUDY");
        weatherTypes.put(7, "CLOUDY");
        weatherTypes.put(8, "DREARY");
        weatherTypes.put(11, "FOG");
        weatherTypes.put(12, "SHOWERS");
        weatherTypes.put(13, "MOSTLY_CLOUDY_WITH_SHOWERS");
        weatherTypes.put(39, "PARTLY_CLOUDY_WITH_SHOWERS_NIGHT");
        weatherTypes.put(40, "MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT");
        weatherTypes.put(18, "RAIN");
        weatherTypes.put(15, "THUNDERSTORMS");
        weatherTypes.put(16, "MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS");
        weatherTypes.put(17, "PARTLY_SUNNY_WITH_THUNDER_SHOWERS");
        weatherTypes.put(41, "PARTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT");
        weatherTypes.put(42, "MOSTLY_CLOUDY_WITH_THUNDER_SHOWERS_NIGHT");
        weatherTypes.put(32, "WINDY");
        weatherTypes.put(33, "CLEAR_NIGHT");
        weatherTypes.put(37, "HAZY_NIGHT");
        weatherTypes.put(34, "MOSTLY_CLEAR_NIGHT");
        weatherTypes.put(35, "PARTLY_CLOUDY_NIGHT");
        weatherTypes.put(36, "INTERMITTENT_CLOUDS_NIGHT");
        weatherTypes.put(38, "MOSTLY_CLOUDY_NIGHT");
        weatherTypes.put(25, "SLEET");
        weatherTypes.put(26, "FREEZING_RAIN");
        weatherTypes.put(29, "RAIN_AND_SNOW_MIXED");
        weatherTypes.put(19, "FLURRIES");
        weatherTypes.put(20, "MOSTLY_CLOUDY_WITH_FLURRIES");
        weatherTypes.put(43, "MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT");
        weatherTypes.put(44, "MOSTLY_CLOUDY_WITH_SNOW_NIGHT");
        weatherTypes.put(22, "SNOW");
        weatherTypes.put(23, "MOSTLY_CLOUDY_WITH_SNOW");
        weatherTypes.put(24, "ICE");
        weatherTypes.put(31, "COLD");
    }

    /**
     * Retrieve the current weather conditions.
     *
     * @return  A JSONObject with the current weather condition.
     */
    @JavascriptInterface
    public String currentWeatherCondition() {
        String weatherJson;
        WeatherData source = fetchWeatherSource();
        // Returns an empty JSON object both when no weather could be fetched and when the data has
        // no current conditions.
        if (source == null) {
            weatherJson = "{}";
        } else {
            CurrentConditions currentConditions = source.getCurrentConditions();
            if (currentConditions == null) {
                weatherJson = "{}";
            } else {
                weatherJson = currentConditions.toJson().toString();
            }
        }
        return weatherJson;
    }

    /**
     * Retrieve the forecasted weather condition.
     *
     * @return  A JSONArray with the forecasted weather condition.
     */
    @JavascriptInterface
    public String forecastWeatherCondition() {
        String weatherJson;
        WeatherData source = fetchWeatherSource();
        if (source == null) {
            // With no weather data this returns an empty JSON object rather than an empty array.
            weatherJson = "{}";
        } else {
            JSONArray jsons = new JSONArray();
            ArrayList list = source.getForecasts();
            // Each forecast entry is cast to ForecastConditions and serialized in list order.
            for (int i = 0; i < list.size(); i++) {
                jsons.put(((ForecastConditions) list.get(i)).toJson());
            }
            weatherJson = jsons.toString();
        }
        return weatherJson;
    }

    /**
     * Resets the weather service.
     */
    public void reset() {
        // Clears only the in-memory cache; the stored location and city id stay in AppSettings and
        // may be reused on the next fetch.
        weatherSource = null;
    }

    /**
     * Helper method for translating a weather type code to a readable String.
     *
     * @param code The code.
     * @return   The translated string, or an empty string for an unknown code.
     */
    @JavascriptInterface
    public String weatherType(int code) {
        // SparseArray.get yields null for an absent key. Code 1 returns "SUNNY", while code 9 is
        // not mapped and returns "".
        String result = weatherTypes.get(code);
        return result == null ? "" : result;
    }

}
