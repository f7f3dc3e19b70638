/*
 * Models a tip action that can be built from sync data through templates, rebuilt from a flat
 * Bundle, and written back to one. fromData renders the action and label with the parser against
 * the condition data. fromBundle reads back the keys that toBundle writes. Both paths end in the
 * private constructor, which rejects empty values. A fallback, when present, shares the same
 * Bundle under its own keys, so a toBundle result fed to fromBundle gives back the same action and
 * label.
 */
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
public class Action {

    public final String action;

    public final String label;

    public final FallbackSpec fallback;

    /**
     * Action and label must pass requireNonEmpty, so a bundle or record lacking either does not
     * yield an action.
     */
    private Action(String action, String label, FallbackSpec fallback) throws IOException {
        this.action = ValueUtils.requireNonEmpty("action", action);
        this.label = ValueUtils.requireNonEmpty("label", label);
        this.fallback = fallback;
    }

    /**
     * Returns null only for a null bundle. A bundle that lacks action or label makes the
     * constructor throw IOException rather than return null.
     */
    static Action fromBundle(Bundle bundle) throws IOException {
        if (bundle == null) {
            return null;
        }

        final String action = bundle.getString("action");
        final String label = bundle.getString("label");
        // The fallback is read from this same bundle because toBundle merges its keys in.
        final FallbackSpec fallback = FallbackSpec.fromBundle(bundle);

        return new Action(action, label, fallback);
    }

    static Action fromData(Info detail, TemplateParser parser, String conditionData)
            throws TemplateException, IOException {
        // A null detail means no action, and a detail without a fallback query has no fallback.
        if (detail == null) return null;

        final FallbackSpec fallback =
                detail.fallback != null
                        ? FallbackSpec.fromData(detail.fallback, parser, conditionData) : null;
        // Rendering runs before the constructor's checks, so a template that renders to empty text
        // also throws IOException.
        return new Action(
                parser.render(detail.action, conditionData),
                parser.render(detail.label, conditionData),
                fallback
        );
    }

    /**
     * Builds a new Bundle on each call, so callers may change it without affecting this action.
     */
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
