package com.velnenor.getmore.client.ui.optOut;

/**
 * Enum to use as intent flag for choosing which dialog opt out activity
 * should display.
 */
public enum OptOutMode {
    /**
     * onCreate maps the stored ordinal back through values(), so reordering these constants
     * changes which dialog an int selects.
     */
    FEEDBACK,
    STOP_RECEIVING;

    // Flag to use as intent key
    public static final String STOP_RECEIVING_MODE_KEY =
            "opt_out_mode";

    // Event name
    public static final String NAME = "name";

    // Event title
    public static final String TITLE = "title";
}
