package com.velnenor.getmore.client.service;

/**
 * Holds the fetched fact and profile from LUVP.
 */
public class LuvpResult {

    /**
     * JSON formatted fact response.
     */
    public final String fact;

    /**
     * JSON formatted profile response.
     */
    public final String profile;

    /**
     * Either argument may be null when the service did not answer in time.
     */
    public LuvpResult(String fact, String profile) {
        this.fact = fact;
        this.profile = profile;
    }
}
