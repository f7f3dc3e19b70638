package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.ResourceStore;

import java.io.UnsupportedEncodingException;

/**
 * JavaScript condition binding for loading script sources.
 */
public class Require {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_Require";

    private final ResourceStore scriptStore;

    /**
     * Constructor.
     */
    public Require(ResourceStore clientStore) {
        scriptStore = clientStore;
    }

    /**
     * Returns the content of the named script file.
     *
     * @param scriptName
     *            the name of this script, without its extension
     * @return the script source, null if not found
     */
    @JavascriptInterface
    public String script(String scriptName) {
        String scriptData = null;

        // ".js" is appended here, so callers pass the bare name. Only the first row's blob is
        // decoded; with no rows the result is null.
        try (Cursor cursor = scriptStore.queryResource(scriptName + ".js", new String[]{"data"})) {
            while(cursor.moveToNext()) {
                final int dataIndex = cursor.getColumnIndexOrThrow("data");
                final byte[] data = cursor.getBlob(dataIndex);
                try {
                    // UTF-8 is a charset every Java runtime must support, so the catch branch is
                    // not reached in practice.
                    scriptData = new String(data, "UTF-8");
                    break;
                } catch (UnsupportedEncodingException e) {
                   return null;
                }
            }
        }

        return scriptData;
    }
}
