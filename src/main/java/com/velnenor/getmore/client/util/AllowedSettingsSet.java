/*
 * Set holding the one setting name SystemSettings permits writing.
 */
package com.velnenor.getmore.client.util;

import java.util.HashSet;

final class AllowedSettingsSet extends HashSet<String> {

    AllowedSettingsSet() {
        add("intelligent_backlight");
    }

}
