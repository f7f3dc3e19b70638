package com.velnenor.getmore.analytics;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.getmore.cta.CtaRequirements;
import com.velnenor.getmore.resources.GtmContainerIds;
import com.velnenor.getmore.resources.ResourceIds;
import com.velnenor.gtm.AnalyticsSettings;
import com.velnenor.gtm.ContainerManager;

import java.util.Map;

/**
 * Wrapper for the Tag Manager. Used for internal and external tracking.
 */
public final class TagManagerTracker {
    // Flag indicating if the GTM is initialized.
    private static boolean initialized;
    // Instance of the ContainerManager.
    private static ContainerManager container;

    /**
     * Initialize GTM container.
     *
     * @param context Context to use to fetch saved container.
     */
    public static void initialize(Context context) {
        // While tracking is blocked nothing is set up and every push stays a no-op. A later call
        // retries, and once initialized, further calls do nothing.
        if (!initialized && !CtaRequirements.isTrackingBlocked(context)) {
            AnalyticsSettings.initialize(context);
            AnalyticsSettings.setLogLevel(10);
            container = ContainerManager.getInstance();
            container.loadContainer(
                    context,
                    context.getResources().getString(ResourceIds.gtm_container_id),
                    GtmContainerIds.gtm_container,
                    1,
                    2,
                    new GtmContainerListener());
            // Set only after loadContainer returns, so an exception there leaves every push
            // disabled.
            initialized = true;
        }
    }

    /**
     * Pushes a layer name as a marker for a section of the GTM log.
     *
     * @param layerName Name to be put on the layer stack.
     */
    public static void pushLayerName(String layerName) {
        if (initialized) {
            container.pushLayerName(layerName);
        }
    }

    /**
     * Pushes timing data.
     *
     * @param timingCategory The timing category.
     * @param timingInterval The measured timing time.
     * @param timingName The timing reason/message.
     */
    public static void pushTiming(String timingCategory, long timingInterval, String timingName) {
        if (initialized) {
            container.pushTiming(timingCategory, timingInterval, timingName, "");
        }
    }

    /**
     * Push event data.
     *
     * @param category Category of the event.
     * @param action Action for the event.
     * @param label Label for the event.
     */
    public static void pushEvent(String category, String action, String label) {
        // Sends an event value of 0 and no extras.
        TagManagerTracker.pushEventDetailed(category, action, label, 0, null);
    }

    /**
     * Push event data with various parameters.
     *
     * @param category Category of the event.
     * @param action Action for the event.
     * @param label Label for the event.
     * @param eventValue Event value.
     * @param extras Key-value Map to be sent with the event. Can be null.
     */
    public static void pushEventDetailed(String category,
            String action,
            String label,
            int eventValue,
            Map extras) {
        // The map is built even before initialization and is then dropped in pushToContainer.
        Map data = DataLayer.mapOf("event", "event",
                "gagtm-eventCategory", category,
                "gagtm-eventAction", action,
                "gagtm-eventLabel", label,
                "gagtm-eventValue", eventValue);
        if (extras != null) {
            // Extras are added last, so a key such as "event" in extras replaces the base value.
            data.putAll(extras);
        }
        pushToContainer(data);
    }

    /**
     * Track when a screen is viewed.
     *
     * @param screenName Name of the screen.
     * @param dimensions Dimensions sent with the event. Can be null.
     * @param sessionStarted Set to true if this is the first view in the session.
     */
    public static void pushScreenView(String screenName, Map dimensions, boolean sessionStarted) {
        // When sessionStarted is false, sessionControl is sent as an empty string rather than left
        // out.
        Map data = DataLayer.mapOf("event", "appView",
                "gagtm-screenName", screenName,
                "getmore-sessionControl", sessionStarted ? "start" : "");
        if (dimensions != null) {
            // Dimensions replace the base keys when names collide.
            data.putAll(dimensions);
        }
        pushToContainer(data);
    }

    /**
     * Push any other data to Analytics. Nothing is pushed if the map is empty.
     *
     * @param extras Key-value Map to be sent with the event.
     */
    public static void pushData(Map extras) {
        if (!extras.isEmpty()) {
            pushToContainer(extras);
        }
    }

    /**
     * Push tracking data to the actual container.
     *
     * @param data Key-value Map to be sent with the event.
     */
    private static void pushToContainer(Map data) {
        // Until initialize succeeds, container is unset, so every push must check this flag first.
        if (initialized) {
            container.pushData(data);
        }
    }
}
