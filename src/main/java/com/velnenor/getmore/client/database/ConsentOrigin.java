/*
 * Maps each consent origin to the numeric string stored in settings; values of 1 or more count as
 * consent, and fromValue turns unknown or null text into NOT_ANSWERED.
 */
package com.velnenor.getmore.client.database;

public enum ConsentOrigin {
    PROPRIETARY("3"), XPERIA_SERVICES("2"), UNKNOWN_ORIGIN("1"), DISABLED("0"),
    NOT_ANSWERED("-1"), USER_CONSENT_LOST("-2");

    private String value;

    ConsentOrigin(String value) {
        this.value = value;
    }

    public static ConsentOrigin fromValue(String value) {
        for (ConsentOrigin consentOrigin: values()) {
            if (consentOrigin.value.equals(value)) {
                return consentOrigin;
            }
        }
        return NOT_ANSWERED;
    }

    public boolean isConsented() {
        // -1 and -2 both fail this check, as does 0, so only the three positive origins count as
        // consented.
        return Integer.parseInt(value) >= 1;
    }

    @Override
    public String toString() {
        return value;
    }
}
