package com.velnenor.getmore.client.database;

/**
 * Debug flags stored in PrefsDatabase as "1" or "0".
 */
public class MockSkipSettings {
    private final PrefsDatabase settings;

    public MockSkipSettings(DatabaseHelper dbHelper) {
        settings = dbHelper.getSettingsTable();
    }

    /**
     * Helper function to persist a setting that is either on or off. Uses the {@link PrefsDatabase}
     * to store the flag.
     * NOTE: should not be used for other purposes than debug
     *
     * @param name  the name of the flag
     * @param value true to store the flag as "on"
     */
    public void setFlag(String name, boolean value) {
        settings.putPref(name, value ? "1" : "0");
    }

    /**
     * Returns true if the flag with {@code name} is set to "on", in the {@link PrefsDatabase}.
     * NOTE: should not be used for other purposes than debug
     *
     * @param name the name of the flag
     * @return true if the flag is "on"
     */
    public boolean getFlag(String name) {
        // A pref that is missing reads as off.
        return "1".equals(settings.getPref(name));
    }

    /**
     * Should only be used for debug-purposes
     */
    public void setMockSkip(String messageType, boolean value) {
        // Each message type gets its own flag under the debug-mock-skip- prefix.
        String prefName = "debug-mock-skip-" + messageType;
        setFlag(prefName, value);
    }

    /**
     * Check if the message type is set to "mock-skip"
     */
    public boolean isMockSkip(String messageType) {
        String prefName = "debug-mock-skip-" + messageType;
        return getFlag(prefName);
    }
}
