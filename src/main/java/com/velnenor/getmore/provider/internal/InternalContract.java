/*
 * Declares an empty final class; it has no fields or methods.
 */
package com.velnenor.getmore.provider.internal;

public final class InternalContract {
}
