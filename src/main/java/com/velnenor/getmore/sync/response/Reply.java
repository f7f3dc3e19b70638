/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.velnenor.getmore.sync.response;

public interface Reply {

}
