package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.pm.PackageManager;

import com.velnenor.getmore.client.intelligence.template.TemplateParser;

/**
 * A {@link TemplateParser} that leaves the given value unchanged.
 */
class TaskPackageResolver extends TemplateParser {
    final NotificationStateTask task;

    TaskPackageResolver(NotificationStateTask task, PackageManager packageManager) {
        super(packageManager);
        this.task = task;
    }

    /**
     * Returns the given value as it is.
     *
     * @param template      The value to return.
     * @param conditionData Ignored.
     * @return The {@code template} value.
     */
    @Override
    public String render(String template, String conditionData) {
        // The value is passed through unrendered, so parsing a payload through this resolver never
        // substitutes template values.
        return template;
    }
}
