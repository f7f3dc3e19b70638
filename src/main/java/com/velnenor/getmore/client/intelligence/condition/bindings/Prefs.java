package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ConsentOrigin;

/**
 * JavaScript condition bindings for checking the preference stats on the device.
 */
public class Prefs {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_Prefs";

    private final AppSettings store;

    /**
     * Constructor.
     * @param settings The preference object interface.
     */
    public Prefs(AppSettings settings) {
        store = settings;
    }

    /**
     * Retrieves the user consent value from the application settings.
     *
     * @return the user consent value
     */
    @JavascriptInterface
    public int personalDataAccepted() {
        ConsentOrigin consent = store.getUserConsent();
        // Any of these three origins counts as consent, returning 1. Every other value must have a
        // toString that parses as an int, or NumberFormatException reaches the script. A null
        // consent throws NullPointerException at the switch.
        switch (consent) {
            // Fallthrough
            case XPERIA_SERVICES:
            case PROPRIETARY:
            case UNKNOWN_ORIGIN:
                return 1;
            default:
                return Integer.parseInt(consent.toString());
        }
    }
}
