/*
 * Receives the ServiceStatus that ActivationCheckTask computes, on top of the InboxHost methods.
 */
package com.velnenor.getmore.client.app.xperiaservices;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Called back when the service status is known.
 */
public interface ActivationCheckListener extends InboxHost {

    void onServiceStatus(ServiceStatus serviceStatus);

}
