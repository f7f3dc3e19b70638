/*
 * Lists four prompt outcomes as plain constants with no attached data or behavior.
 */
package com.velnenor.getmore.client.service;

public enum PromptResponse {
    DISMISS,
    REJECT,
    ACCEPT,
    ACCEPT_POSITIVE;
}
