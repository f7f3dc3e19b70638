package com.velnenor.getmore.client.database;

import android.os.Bundle;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.request.Info;

import java.io.IOException;

/**
 * Action with an identifier, a label and an optional fallback spec.
 */
public class Action2 {

    public final String action;

    public final String label;

    public final FallbackSpec fallback;

    /**
     * Action and label must pass requireNonEmpty, so a bundle or record lacking either does not
     * yield an action.
     */
    private Action2(String action, String label, FallbackSpec fallback) throws IOException {
        this.action = ValueUtils.requireNonEmpty("action", action);
        this.label = ValueUtils.requireNonEmpty("label", label);
        this.fallback = fallback;
    }

    static Action2 fromBundle(Bundle bundle) throws IOException {
        if (bundle == null) {
            return null;
        }

        final String action = bundle.getString("action");
        final String label = bundle.getString("label");
        // The fallback is read from this same bundle because toBundle merges its keys in.
        final FallbackSpec fallback = FallbackSpec.fromBundle(bundle);

        return new Action2(action, label, fallback);
    }

    static Action2 fromData(Info detail, TemplateParser parser, String locale)
            throws TemplateException, IOException {
        // A null detail means no action, and a detail without extras has no fallback.
        if (detail == null) return null;

        final FallbackSpec fallback =
                detail.extras != null ? FallbackSpec.fromData(detail.extras, parser, locale) : null;
        return new Action2(
                parser.render(detail.name, locale),
                parser.render(detail.description, locale),
                fallback
        );
    }

    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putString("label", label);

        // Inline fallback dependencies into the same bundle.
        if (fallback != null) {
            // The "fallback_" keys differ from "action" and "label", so the merge overwrites
            // neither.
            data.putAll(fallback.toBundle());
        }

        return data;
    }

}
