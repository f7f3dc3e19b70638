/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.velnenor.getmore.client.network;

class EmptyMarker {}
