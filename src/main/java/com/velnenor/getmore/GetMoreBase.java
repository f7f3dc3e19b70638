/*
 * Declares an empty public class with no members of its own.
 */
package com.velnenor.getmore;

public class GetMoreBase {
}
