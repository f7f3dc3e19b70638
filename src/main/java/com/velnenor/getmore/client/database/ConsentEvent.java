/*
 * Consent changes that UserConsentWriter maps to stored ConsentOrigin values.
 */
package com.velnenor.getmore.client.database;

public enum ConsentEvent {
    ACTIVATED_IN_XPERIA_SERVICES,
    DEACTIVATED_IN_XPERIA_SERVICES,
    ACTIVATED_BY_PROPRIETARY,
    DEACTIVATED_BY_PROPRIETARY,
    PROPRIETARY_USER_CONSENT_LOST
}
