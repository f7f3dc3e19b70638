/*
 * Callback that receives the stored consent origin; through InboxHost it also supplies the
 * loader's resolver.
 */
package com.velnenor.getmore.client.ui.personaldata;

import com.velnenor.getmore.client.database.ConsentOrigin;
import com.velnenor.getmore.client.ui.inbox.InboxHost;

public interface ConsentStateListener extends InboxHost {
    void onConsentChanged(ConsentOrigin origin);
}
