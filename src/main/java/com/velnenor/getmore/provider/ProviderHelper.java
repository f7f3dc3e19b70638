/*
 * Declares an empty public class; it has no fields or methods.
 */
package com.velnenor.getmore.provider;

public class ProviderHelper {
}
