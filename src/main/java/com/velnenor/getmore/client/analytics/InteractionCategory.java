/*
 * Interaction kinds; logged as lower-cased names, e.g. "userconsent".
 */
package com.velnenor.getmore.client.analytics;

public enum InteractionCategory {

    CARD,
    NOTIFICATION,
    INBOX,
    OPTOUT,
    USERCONSENT;

}
