package com.velnenor.getmore.client.intelligence.template;

/**
 * A read only string iterator.
 */
class CharReader {
    /**
     * Cached once; the string never changes after construction, so this stays valid.
     */
    private final int length;
    private final String string;
    private int index;

    /**
     * Creates a new string iterator.
     * @param template the string to iterate.
     */
    public CharReader(String template) {
        string = template;
        length = template.length();
        index = 0;
    }

    /**
     * Returns whether there is text left to read.
     * @return true if there is more text to read.
     */
    public boolean hasNext() {
        return index < length;
    }

    /**
     * Returns the next character and advances the read position.
     * @return next character.
     * @throws TemplateException when trying to read beyond string.
     */
    public char next() throws TemplateException {
        if (hasNext()) {
            // Returns the current character, then advances; index stops at length.
            return string.charAt(index++);
        } else {
            throw new TemplateException("Trying to read out of bounds");
        }
    }
}
