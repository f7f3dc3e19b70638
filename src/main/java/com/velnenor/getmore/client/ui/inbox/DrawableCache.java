/*
 * Keeps a bounded set of thumbnails alive by mapping each card's inbox id to its position, with
 * each entry counting as one. When an entry is removed, it drops that card's thumbnail and cancels
 * the card's image and state tasks.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.util.LruCache;

class DrawableCache extends LruCache<Long, Integer> {
    final InboxAdapter adapter;

    DrawableCache(InboxAdapter adapter, int maxSize) {
        super(maxSize);
        this.adapter = adapter;
    }

    @Override
    protected int sizeOf(Long key, Integer value) {
        return 1;
    }

    @Override
    protected void entryRemoved(boolean evicted, Long key, Integer oldValue, Integer newValue) {
        adapter.items.get(oldValue).thumbnail = null;
        adapter.cancelImageTask(oldValue);
        adapter.cancelInfoTask(oldValue);
    }
}
