/*
 * Empty interface with no members, so it declares nothing to implement.
 */
package com.velnenor.getmore.sync.request;

public interface Request {

}
