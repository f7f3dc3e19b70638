package com.velnenor.getmore.provider.internal;

/**
 * System events, each with its string value.
 */
public enum SystemEvent {
    /**
     * Phone airplane mode related values.
     */
    AIRPLANE_MODE("airplaneMode"),
    /**
     * Phone alarm related values.
     */
    ALARM("alarm"),
    /**
     * Google music related values.
     */
    GOOGLE_MUSIC("googleMusic"),
    /**
     * Power connected.
     */
    POWER_CONNECTED("powerConnected"),
    /**
     * Power disconnected.
     */
    POWER_DISCONNECTED("powerDisconnected"),
    /**
     * Phone ringer mode related values.
     */
    RINGER_MODE("ringerMode"),
    /**
     * Screen off.
     */
    SCREEN_OFF("screenOff"),
    /**
     * Screen on.
     */
    SCREEN_ON("screenOn"),
    /**
     * Sony music related values.
     */
    SONY_MUSIC("sonyMusic"),
    /**
     * Wifi state and other related values.
     */
    WIFI_STATE("wifiState");

    /**
     * Assigning the field declared below is legal here, because field declarations are not
     * order-dependent for constructors.
     */
    SystemEvent(String value) {
        this.value = value;
    }
    private final String value;

    /**
     * Returns the camel-case string, not name(). For example, AIRPLANE_MODE gives "airplaneMode",
     * so renaming a constant leaves the value unchanged.
     */
    public String getValue() {
        return value;
    }
}
