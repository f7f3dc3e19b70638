/*
 * Passed by TagManagerTracker to loadContainer; ignores whether loading succeeded.
 */
package com.velnenor.getmore.analytics;

import com.velnenor.gtm.LoadCallback;

final class GtmContainerListener implements LoadCallback {
    @Override
    public void onDone(boolean success) {
        // Nop
    }
}
