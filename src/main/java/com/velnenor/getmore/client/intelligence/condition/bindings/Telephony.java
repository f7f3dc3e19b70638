package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

/**
 * {@code Telephony} is exposed to the web framework to give the web library easy access to data
 * about the running phone's Telephony data (aka mobile radio connections).
 */
public class Telephony {
    /**
     * All webframework components should be registered under the same object name. This object defines
     * this name.
     */
    public static final String NAME = "_Telephony";

    private final TelephonyManager telephonyManager;

    /**
     * @param context The context from where this component will get access to the device's
     *                telephony manager.
     */
    public Telephony(Context context) {
        // Resolved once at construction; every exposed method reads through this one manager
        // instance.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Exposes {@link TelephonyManager#getNetworkCountryIso()}.
     * The ISO country code equivalent of the current registered operator's MCC (Mobile Country
     * Code). On CDMA phones an empty string is returned instead.
     *
     * @return The network country iso, or an empty string on CDMA phones.
     */
    @JavascriptInterface
    public String networkCountryIso() {
        // CDMA phones always get an empty string here, so JS should treat "" as an unknown
        // country.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return "";
        }
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * Exposes {@link TelephonyManager#getSimCountryIso()}.
     * The ISO country code equivalent for the SIM provider's country code.
     *
     * @return The SIM country iso.
     */
    @JavascriptInterface
    public String simCountryIso() {
        // Unlike networkCountryIso, there is no phone-type check here; the SIM value is returned
        // as the manager gives it.
        return telephonyManager.getSimCountryIso();
    }
}
