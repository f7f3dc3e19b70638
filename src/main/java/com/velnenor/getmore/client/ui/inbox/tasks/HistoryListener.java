package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxCard;
import com.velnenor.getmore.client.ui.inbox.InboxHost;

import java.util.ArrayList;

/**
 * The listener to the {@link HistoryLoaderTask}.
 */
public interface HistoryListener extends InboxHost {
    /**
     * Called when history loading has finished.
     *
     * @param results The history items converted to {@link InboxCard}s.
     */
    void onHistoryLoaded(ArrayList<InboxCard> results);
}
