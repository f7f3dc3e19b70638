/*
 * Reads the stored consent origin through a provider-backed AppSettings, decides whether the user
 * currently consents, then writes the origin the event implies and logs an analytics event on an
 * actual change. The provider client is released when run ends. SQLite errors are logged and
 * swallowed, while an IllegalStateException from getDatabase propagates to the caller.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.util.Logger;

/**
 * Updates the user's consent to personal data settings according to a consent event.
 */
public class UserConsentWriter implements Runnable {

    private final ContentResolver resolver;

    private final ConsentEvent consentEvent;

    public UserConsentWriter(ContentResolver resolver, ConsentEvent consentEvent) {
        this.resolver = resolver;
        this.consentEvent = consentEvent;
    }

    @Override
    public void run() {
        try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
            AppSettings appSettings = new AppSettings(dbClient.getDatabase());
            ConsentOrigin oldConsentState = appSettings.getUserConsent();
            boolean hasUserConsent;
            // PROPRIETARY, the services origin and UNKNOWN_ORIGIN count as consent; NOT_ANSWERED,
            // DISABLED and USER_CONSENT_LOST do not.
            switch (oldConsentState) {
                case XPERIA_SERVICES:
                case PROPRIETARY:
                case UNKNOWN_ORIGIN:
                    hasUserConsent = true;
                    break;
                default:
                    hasUserConsent = false;
            }

            switch(consentEvent) {
                // Activation events always overwrite the origin, even when consent is already
                // held, so a switch from one origin to the other is recorded. The answer is logged
                // only when moving from no consent, for example from NOT_ANSWERED to "2".
                case ACTIVATED_IN_XPERIA_SERVICES:
                    if (!hasUserConsent) {
                        UserEvents.logXperiaServicesConsent(true);
                    }
                    appSettings.setUserConsent(ConsentOrigin.XPERIA_SERVICES);
                    break;

                case ACTIVATED_BY_PROPRIETARY:
                    if (!hasUserConsent) {
                        UserEvents.logProprietaryConsentAnswer(true);
                    }
                    appSettings.setUserConsent(ConsentOrigin.PROPRIETARY);
                    break;

                // Loss and deactivation events change nothing unless consent is currently held;
                // for example, with DISABLED stored, a deactivation neither logs nor writes.
                case PROPRIETARY_USER_CONSENT_LOST:
                    if (hasUserConsent) {
                        UserEvents.logProprietaryConsentLost();
                        appSettings.setUserConsent(ConsentOrigin.USER_CONSENT_LOST);
                    }
                    break;

                case DEACTIVATED_BY_PROPRIETARY:
                    if (hasUserConsent) {
                        UserEvents.logProprietaryConsentAnswer(false);
                        appSettings.setUserConsent(ConsentOrigin.DISABLED);
                    }
                    break;

                case DEACTIVATED_IN_XPERIA_SERVICES:
                    if (hasUserConsent) {
                        UserEvents.logXperiaServicesConsent(false);
                        appSettings.setUserConsent(ConsentOrigin.DISABLED);
                    }
                    break;
            }
        } catch (SQLiteException e) {
            Logger.logWarning("UserConsentWriter: Could not access the database: " + e);
        }
    }
}
