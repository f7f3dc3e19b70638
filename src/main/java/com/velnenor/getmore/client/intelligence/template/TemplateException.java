package com.velnenor.getmore.client.intelligence.template;

/**
 * Signals errors while parsing a template.
 */
public class TemplateException extends Exception {
    /**
     * Creates a new TemplateException.
     * @param message error message
     */
    public TemplateException(String message) {
        // Only the message is kept; no cause is attached.
        super(message);
    }
}
