/*
 * Template parser for LoadInboxTask whose render returns each template unchanged and ignores the
 * condition data, so debug inbox cards keep the raw template text.
 */
package com.velnenor.getmore.client.ui.debug;

import android.content.pm.PackageManager;

import com.velnenor.getmore.client.intelligence.template.TemplateParser;

class InboxResolver extends TemplateParser {

    final LoadInboxTask owner;

    InboxResolver(final LoadInboxTask owner, final PackageManager packageManager) {
        super(packageManager);
        this.owner = owner;
    }

    @Override
    public String render(final String template, final String conditionData) {
        return template;
    }

}
