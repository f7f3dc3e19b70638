package com.velnenor.getmore.resources;

/**
 * Contains the resource ID of the GTM container.
 */
public final class GtmContainerIds {
    /**
     * This is a literal copy of a resource ID, so it goes stale if resources are regenerated.
     */
    public static final int gtm_container = 2131034113;
}
