/*
 * Holds Android resource IDs as fixed int constants, one per string name, and
 * TagManagerTracker.initialize passes gtm_container_id to Resources.getString to read the
 * container ID. Each value must match a resource the app actually contains, because getString
 * throws Resources.NotFoundException for an ID with no resource behind it.
 */
package com.velnenor.getmore.resources;

/**
 * Contains string resource IDs.
 */
public final class ResourceIds {
    /**
     * The Google Play Services string IDs from here down take seventeen consecutive values, each
     * one above the previous constant.
     */
    public static final int common_google_play_services_enable_button = 2131099648;
    public static final int common_google_play_services_enable_text = 2131099649;
    public static final int common_google_play_services_enable_title = 2131099650;
    public static final int common_google_play_services_install_button = 2131099651;
    public static final int common_google_play_services_install_text = 2131099652;
    public static final int common_google_play_services_install_title = 2131099653;
    public static final int common_google_play_services_notification_ticker = 2131099654;
    public static final int common_google_play_services_unknown_issue = 2131099655;
    public static final int common_google_play_services_unsupported_text = 2131099656;
    public static final int common_google_play_services_update_button = 2131099657;
    public static final int common_google_play_services_update_text = 2131099658;
    public static final int common_google_play_services_update_title = 2131099659;
    public static final int common_google_play_services_updating_text = 2131099660;
    public static final int common_google_play_services_wear_update_text = 2131099661;
    public static final int common_open_on_phone = 2131099662;
    public static final int common_signin_button_text = 2131099663;
    /**
     * Last of the consecutive block; gtm_container_id below does not continue that sequence.
     */
    public static final int common_signin_button_text_long = 2131099664;

    // The GTM container ID is defined here.
    public static final int gtm_container_id = 2131099728;
}
