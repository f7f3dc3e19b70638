package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.os.Environment;
import android.os.StatFs;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript condition bindings for checking the storage capacity on the device.
 */
public class Storage {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_Storage";

    /**
     * Returns information about the specified path containing its storage usage, and availability.
     * These include the following:
     *
     * <ul>
     *     <li>free - the number of bytes currently available on the path</li>
     *     <li>total - the total number of bytes on the path</li>
     * </ul>
     *
     * All data are encapsulated inside a JSON string.
     *
     * @param path
     *            the device storage path to check for
     * @return string object containing a bundle of information
     */
    @JavascriptInterface
    public String stats(String path) throws ConditionException, JSONException {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. That exception is
            // rewrapped with the bridge name so the script can tell which binding failed.
            StatFs fs = new StatFs(path);
            JSONObject stats = new JSONObject();
            // This counts the bytes available to applications, which can be fewer than all free
            // blocks.
            stats.put("free", fs.getAvailableBytes());
            stats.put("total", fs.getTotalBytes());
            return stats.toString();
        } catch (IllegalArgumentException exc) {
            throw new ConditionException(NAME + ": " + exc.toString());
        }
    }

    /**
     * Returns the usage and availability stats of the external storage by calling
     * the {@link #stats(String)} method
     *
     * @return a string bundle containing the available stats of the external storage
     */
    @JavascriptInterface
    public String statsExternal() throws ConditionException, JSONException {
        // The mount state is not checked first. A path that cannot be statted surfaces as
        // ConditionException from stats().
        return stats(Environment.getExternalStorageDirectory().getPath());
    }
}
