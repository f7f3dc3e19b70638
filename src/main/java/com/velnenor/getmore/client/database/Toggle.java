/*
 * A named switch with a display label. It is read from a Bundle under "name" and "label", or built
 * from a server Label by rendering both fields with the condition data. Both factories return null
 * for null input, and the constructor passes both values through ValueUtils.requireNonEmpty.
 */
package com.velnenor.getmore.client.database;

import android.os.Bundle;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.request.Label;

import java.io.IOException;

public class Toggle {

    /**
     * Toggle name.
     */
    public final String name;

    /**
     * Toggle label.
     */
    public final String label;

    private Toggle(String name, String label) throws IOException {
        this.name = ValueUtils.requireNonEmpty("name", name);
        this.label = ValueUtils.requireNonEmpty("label", label);
    }

    static Toggle fromBundle(Bundle bundle) throws IOException {
        if (bundle == null) {
            return null;
        }

        final String name = bundle.getString("name");
        final String label = bundle.getString("label");

        return new Toggle(name, label);
    }

    /**
     * Both strings are rendered before the constructor's check, so the check sees the rendered
     * result rather than the template.
     */
    static Toggle fromData(Label meta, TemplateParser parser, String conditionData)
            throws TemplateException, IOException {
        if (meta == null) return null;

        return new Toggle(
                parser.render(meta.name, conditionData),
                parser.render(meta.label, conditionData)
        );
    }

    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("label", label);

        return data;
    }

}
