/*
 * Pairs an array of dependency tokens with a label. It is built from a Query by rendering both
 * through a TemplateParser, or read back from a Bundle that toBundle wrote under the "fallback_"
 * keys. fromBundle returns null unless both the array and a non-empty label are present, while
 * fromData always constructs an instance.
 */
package com.velnenor.getmore.client.database;

import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.sync.request.Query;

public class FallbackSpec {

    public final String[] dependencies;

    public final String label;

    private FallbackSpec(String[] dependencies, String label) {
        this.dependencies = dependencies;
        this.label = label;
    }

    final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("fallback_dependencies", dependencies);
        bundle.putString("fallback_label", label);
        return bundle;
    }

    static FallbackSpec fromBundle(Bundle bundle) {
        if (bundle != null) {
            final String[] dependencies = bundle.getStringArray("fallback_dependencies");
            final String label = bundle.getString("fallback_label");
            if (dependencies != null && !TextUtils.isEmpty(label)) {
                return new FallbackSpec(dependencies, label);
            }
        }
        return null;
    }

    /**
     * Works in place on dep.dependencies, so the Query's array is changed and the result holds the
     * same array. Example: "app:camera" renders and becomes "camera", and "a:b:c" becomes "b:c"
     * because indexOf finds the first colon. "camera" and "app:" keep their original, unrendered
     * value.
     */
    static FallbackSpec fromData(Query dep, TemplateParser parser, String conditionData)
            throws TemplateException {
        String[] tokens = dep.dependencies;
        for (int i = 0; i < tokens.length; i++) {
            String token = parser.render(tokens[i], conditionData);
            final int mc = token.indexOf(":");
            // Only tokens with a "prefix:" part are replaced, by the text after the colon
            if (mc > -1 && token.length() > mc + 1) {
                tokens[i] = token.substring(mc + 1);
            }
        }
        String label = parser.render(dep.label, conditionData);
        return new FallbackSpec(tokens, label);
    }

}
