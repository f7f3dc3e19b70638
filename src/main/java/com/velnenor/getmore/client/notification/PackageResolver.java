/*
 * Extends TemplateParser with a render that returns the key unchanged and ignores the query.
 */
package com.velnenor.getmore.client.notification;

import android.content.pm.PackageManager;

import com.velnenor.getmore.client.intelligence.template.TemplateParser;

final class PackageResolver extends TemplateParser {

    PackageResolver(final PackageManager packageManager) {
        super(packageManager);
    }

    @Override
    public String render(final String key, final String query) {
        // For example, render("app", "anything") returns "app".
        return key;
    }

}
