package com.velnenor.getmore.client.analytics;

import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.database.ConsentEvent;

/**
 * Analytic events for user behaviour, answers, notifications.
 */
public class UserEvents {

    /**
     * GTM screen view: inboxView
     * DP events: category - inbox
     *            action - view
     * Log that user is viewing the inbox.
     */
    public static void logInboxViewed() {
        UiLogger.logEvent("inboxView");
        // -1 marks hoursShown as not applicable; only notification actions pass a real value.
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.INBOX, "view", null, null, -1L);
    }

    /**
     * Report to analytics how many tips a device has discovered, and the days it has been running.
     * @param discoveredEvents Number of discovered tips
     * @param daysRunning Number of days running
     */
    public static void logDiscoveredTips(long discoveredEvents, int daysRunning) {
        String message = String.valueOf(discoveredEvents);
        // Tag Manager only: daysRunning is the numeric value, and both counts are repeated in the
        // data layer.
        TagManagerTracker.pushEventDetailed("intelligence", "discoveredTips", message, daysRunning,
                DataLayer.mapOf("getmore-discovered", discoveredEvents,
                        "getmore-daysRunning", daysRunning));
    }

    /**
     * Log that user has taken an action in the opt-out dialog.
     */
    public static void logOptOutFeedback(OptOutFeedback action) {
        // The constant name, e.g. NOT_RELEVANT, is sent; the data platform keeps its case, since
        // only action is lower-cased.
        UiLogger.logEvent("optOutDialogFeedback:" + action.toString());
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.OPTOUT, "feedback", action.toString(), null, -1L);
    }

    public static void logOptOutTipAction(OptOutTipAction action, String message) {
        // Tag Manager only; tip actions create no data platform event.
        UiLogger.logEventWithMessage("optOutTipAction:" + action.toString(), message);
    }

    /**
     * Log that the user consent state has changed (from unknown to some accepted state.).
     */
    public static void logConsentState(ConsentEvent state) {
        // Only these three consent events are logged; any other value is ignored, and a null state
        // throws NullPointerException.
        switch (state) {
            case ACTIVATED_IN_XPERIA_SERVICES:
                TagManagerTracker.pushEvent("user", "userConsent", "unknown->xperiaServices");
                break;
            case ACTIVATED_BY_PROPRIETARY:
                TagManagerTracker.pushEvent("user", "userConsent", "unknown->proprietary");
                break;
            case PROPRIETARY_USER_CONSENT_LOST:
                TagManagerTracker.pushEvent("user", "userConsent", "unknown->lost");
                break;
            default:
                break;
        }
    }

    /**
     * GTM screen view: cardActionPositive with the message name
     * DP events: category - card
     *            action - open
     *            data - positive
     *            name - [trace name in string]
     * Log that the user has taken a positive action in a card.
     */
    public static void logCardPositive(String message) {
        UiLogger.logEventWithMessage("cardActionPositive", message);
        // The message name goes into the name field; "open" with "positive" separates this from
        // link opens.
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.CARD, "open", "positive", message, -1L);
    }

    /**
     * GTM screen view: notificationShow with message name, show count, last shown, days running and discovered
     * DP events: event_type - notification_show
     *            name - [trace name in string]
     *            show_count, last_shown, days_running, nr_discovered
     * Log that user has been shown a notification, and what has been shown.
     * @param message The name of the trace that is in the notification
     * @param displays  The number of displays for this notification
     * @param lastShown When the notification was last shown
     * @param daysRunning Number of days running
     * @param discoveredEvents Number of discovered tips
     */
    public static void logNotificationShown(String message, int displays, long lastShown, int daysRunning, long discoveredEvents) {
        // Unlike the other screen views in this class, this one passes true as the last argument.
        TagManagerTracker.pushScreenView("notificationShow", DataLayer.mapOf(
                "getmore-messageName", message,
                "getmore-showCount", displays,
                "getmore-lastShown", lastShown,
                "getmore-daysRunning", daysRunning,
                "getmore-discovered", discoveredEvents), true);
        // daysRunning widens from int to long for the data platform.
        NotificationAnalytics.logNotificationShow(message, displays, lastShown, daysRunning, discoveredEvents);
    }

    /**
     * GTM screen view: cardActionFeedback:[feedback] with the message name
     * DP events: category - card
     *            action - feedback
     *            data - [feedback]
     *            name - [trace name]
     * Log that the user has taken a feedback action in a card and state the gesture.
     */
    public static void logCardFeedback(String message, String feedback) {
        UiLogger.logEventWithMessage("cardActionFeedback:" + feedback, message);
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.CARD, "feedback", feedback, message, -1L);
    }

    /**
     * Log how the user reacted upon a notification.
     */
    public static void logNotificationAction(String message, String action, long hoursShown) {
        // The action becomes part of the screen name, e.g. "notificationAction:dismiss", and is
        // lower-cased for the data platform.
        TagManagerTracker.pushScreenView("notificationAction:" + action, DataLayer.mapOf(
                "getmore-messageName", message,
                "getmore-hoursShown", hoursShown), false);
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.NOTIFICATION, action, null, message, hoursShown);
    }

    /**
     * GTM screen view: cardView with the message name
     * DP events: category - card
     *            action - view
     *            data - fromInbox or fromNotification
     *            name - [trace name in string]
     * Log that user is viewing a card, and if it is from a notification or from the inbox.
     */
    public static void logCardView(String message, boolean isFromInbox) {
        UiLogger.logEventWithMessage("cardView", message);
        // The data platform gets the source as data; Tag Manager does not record it.
        String label = isFromInbox ? "fromInbox" : "fromNotification";
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.CARD, "view", label, message, -1L);
    }

    /**
     * GTM events: userConsent | proprietary-activated / proprietary-deactivated
     * DP events: category - userconsent
     *            action - answer
     *            data - true or false
     * Log user's interaction with the user consent dialog.
     */
    public static void logProprietaryConsentAnswer(boolean didPressYes) {
        // Tag Manager gets a named state, the data platform the raw boolean as "true" or "false".
        String message = didPressYes ? "proprietary-activated" : "proprietary-deactivated";
        TagManagerTracker.pushEvent("user", "userConsent", message);
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.USERCONSENT, "answer", String.valueOf(didPressYes), null, -1L);
    }

    /**
     * GTM screen view: inboxEmptyView
     * DP events: category - inbox
     *            action - view
     *            data - emptyState
     * Log that the inbox is empty and the empty state was displayed to user.
     */
    public static void logInboxEmptyView() {
        UiLogger.logEvent("inboxEmptyView");
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.INBOX, "view", "emptyState", null, -1L);
    }

    /**
     * GTM screen view: cardActionLink with the message name
     * DP events: category - card
     *            action - open
     *            data - link
     *            name - [trace name in string]
     * Log acceptance of a link action in a card.
     */
    public static void logCardLink(String message) {
        UiLogger.logEventWithMessage("cardActionLink", message);
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.CARD, "open", "link", message, -1L);
    }

    /**
     * GTM screen view: cardActionToggleOn / cardActionToggleOff with the message name
     * DP events: category - card
     *            action - toggle
     *            data - on or off
     *            name - [trace name in string]
     * Log the toggle of a card, and if the toggle is now on or off.
     */
    public static void logCardToggle(String message, boolean isSwitchedOn) {
        // The toggle state is folded into the screen name for Tag Manager and sent as on/off data
        // for the data platform.
        UiLogger.logEventWithMessage(isSwitchedOn ? "cardActionToggleOn" : "cardActionToggleOff", message);
        String actionStateLabel = isSwitchedOn ? "on" : "off";
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.CARD, "toggle", actionStateLabel, message, -1L);
    }

    /**
     * GTM events: userConsent | xperiaServices-activated / xperiaServices-deactivated
     * DP events: category - userconsent
     *            action - activated
     *            data - true or false
     */
    public static void logXperiaServicesConsent(boolean isActivated) {
        // Same pattern as logProprietaryConsentAnswer, but the data platform action is "activated"
        // rather than "answer".
        String message = isActivated ? "xperiaServices-activated" : "xperiaServices-deactivated";
        TagManagerTracker.pushEvent("user", "userConsent", message);
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.USERCONSENT, "activated", String.valueOf(isActivated), null, -1L);
    }

    /**
     * GTM screen view: inboxIntroductionLinkClicked
     * DP events: category - inbox
     *            action - openIntroduction
     * Log that the user has clicked on the introduction link.
     */
    public static void logInboxIntroductionClicked() {
        // The data platform stores the action lower-cased, as "openintroduction".
        UiLogger.logEvent("inboxIntroductionLinkClicked");
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.INBOX, "openIntroduction", null, null, -1L);
    }

    /**
     * GTM screen view: optOutTipView with the message name
     * Log that user is viewing services which can be switched off (against a tip name).
     */
    public static void logOptOutTipView(String message) {
        // Tag Manager only; there is no data platform event for this view.
        UiLogger.logEventWithMessage("optOutTipView", message);
    }

    /**
     * GTM screen view: optOutView
     * DP events: category - optout
     *            action - view
     * Log that user is viewing services which can be switched off.
     */
    public static void logOptOutView() {
        UiLogger.logEvent("optOutView");
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.OPTOUT, "view", null, null, -1L);
    }

    /**
     * GTM screen view: userConsent
     * DP events: category - userconsent
     *            action - view
     * Log that the user has viewed the consent screen.
     */
    public static void logConsentView() {
        UiLogger.logEvent("userConsent");
        UserInteractionAnalytics.logUserInteraction(InteractionCategory.USERCONSENT, "view", null, null, -1L);
    }

    /**
     * Event type: user consent was lost for proprietary app.
     */
    public static void logProprietaryConsentLost() {
        // Tag Manager only; its label differs from the "unknown->lost" label sent by
        // logConsentState.
        TagManagerTracker.pushEvent("user", "userConsent", "proprietary-lostUserConsent");
    }


}
