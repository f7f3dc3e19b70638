/*
 * Lets JavaScript ask MockSkipSettings whether the named entity is marked to be skipped, returning
 * the result of isMockSkip unchanged.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.MockSkipSettings;

public class Mock {

    public static final String NAME = "_Mock";

    private final MockSkipSettings database;

    public Mock(MockSkipSettings database) {
        this.database = database;
    }

    @JavascriptInterface
    public boolean skip(String entityName) {
        return database.isMockSkip(entityName);
    }
}
