/*
 * Holds notification content built from a server Record. action, title and description are
 * rendered with condition data through a TemplateParser, the numeric priority is mapped to an
 * android Notification priority, and images are kept as given. toBundle writes title, description,
 * image, priority, smallImage and the positive action's bundle when present; the action string
 * stays only on the object.
 */
package com.velnenor.getmore.client.database;

import android.app.Notification;
import android.os.Bundle;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.request.Record;

import java.io.IOException;

public class Prompt {

    public final String action;

    public final String title;

    public final String description;

    public final String image;

    public final Action positive;

    /**
     * Android-style notification priority.
     */
    public final int priority;

    public final String smallImage;

    private Prompt(String action, String title, String description, String image,
                   Action positive, int priority, String smallImage) throws IOException {
        this.action = ValueUtils.emptyToNull(action);
        this.title = ValueUtils.requireNonEmpty("title", title);
        this.description = ValueUtils.requireNonEmpty("description", description);
        this.image = ValueUtils.emptyToNull(image);
        this.positive = positive;
        this.priority = priority;
        this.smallImage = ValueUtils.emptyToNull(smallImage);
    }

    /**
     * Maps 1 to 4 onto min, low, high and max. Any other value, for example 0 or 5, gives the
     * default priority.
     */
    static int mapPriority(int gmPriority) {
        switch (gmPriority) {
            case 1:
                return Notification.PRIORITY_MIN;
            case 2:
                return Notification.PRIORITY_LOW;
            case 3:
                return Notification.PRIORITY_HIGH;
            case 4:
                return Notification.PRIORITY_MAX;
            default:
                return Notification.PRIORITY_DEFAULT;
        }
    }

    /**
     * A null record gives null. Text fields are rendered before the constructor applies its
     * checks, so the checks see rendered text. image and smallImage are not rendered, and priority
     * is mapped here, so the field already holds the Notification constant.
     */
    public static Prompt fromData(Record prompt, TemplateParser parser, String conditionData)
            throws TemplateException, IOException {
        return prompt == null? null : new Prompt(
                parser.render(prompt.action, conditionData),
                parser.render(prompt.title, conditionData),
                parser.render(prompt.description, conditionData),
                prompt.image,
                Action.fromData(prompt.positive, parser, conditionData),
                mapPriority(prompt.priority),
                prompt.smallImage
        );
    }

    public Bundle toBundle() {
        // Null image and smallImage are stored as null entries; priority is always written.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("description", description);
        data.putString("image", image);
        if (positive != null) {
            data.putBundle("positive", positive.toBundle());
        }
        data.putInt("priority", priority);
        data.putString("smallImage", smallImage);
        return data;
    }

}
