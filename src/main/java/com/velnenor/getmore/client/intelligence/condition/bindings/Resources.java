package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

/**
 * JavaScript condition bindings for checking apps resources.
 */
public class Resources {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_Resources";

    private final Context context;

    /**
     * Constructor, keeps track of the current context.
     * @param context
     *            The context interface for the current system.
     */
    public Resources(Context context) {
        this.context = context;
    }

    /**
     * Retrieves a boolean type resource specified by the parameter,
     * the return values are:
     *
     * <ul>
     *     <li>-1 - if package or resource is not found</li>
     *     <li>0 - if resource is explicitly false</li>
     *     <li>1 - if resource is explicitly true</li>
     * </ul>
     *
     * @param packageName
     *            package name to retrieve resources
     * @param resourceName
     *            resource string to retrieve
     * @return the numerical value equivalent of the resource
     */
    @JavascriptInterface
    public int packageBool(String packageName, String resourceName) {
        // getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
        // NotFoundException. That case maps to -1, the same as an unknown package.
        try {
            android.content.res.Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier(resourceName, "bool", packageName);
            return (res.getBoolean(id)) ? 1 : 0;
        } catch (android.content.res.Resources.NotFoundException | PackageManager.NameNotFoundException exc) {
           return -1;
        }
    }

    /**
     * Retrieves a String type resource specified by the parameter.
     * @param packageName
     *            package name to retrieve resources
     * @param resourceName
     *            resource string to retrieve
     * @return the string value of this retrieved resource
     */
    @JavascriptInterface
    public String packageString(String packageName, String resourceName) {
        // This is the same lookup as packageBool. An unknown package or resource name yields null.
        try {
            android.content.res.Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier(resourceName, "string", packageName);
            return res.getString(id);
        } catch (android.content.res.Resources.NotFoundException | PackageManager.NameNotFoundException exc) {
            return null;
        }
    }

    /**
     * The equivalent of {@link #packageBool(String, String)} but on the system resource.
     * @param resourceName
     *            resource string to retrieve
     * @return the numerical value equivalent of the resource
     */
    @JavascriptInterface
    public int systemBool(String resourceName) {
        // The framework's "android" resources are resolved through this app's own Resources, so no
        // package lookup is needed. Only NotFoundException can signal a missing name.
        try {
            android.content.res.Resources res = context.getResources();
            int id = res.getIdentifier(resourceName, "bool", "android");
            return (res.getBoolean(id)) ? 1 : 0;
        } catch (android.content.res.Resources.NotFoundException exc) {
            return -1;
        }
    }
}
