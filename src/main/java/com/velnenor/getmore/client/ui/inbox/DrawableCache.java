package com.velnenor.getmore.client.ui.inbox;

import android.util.LruCache;

class DrawableCache extends LruCache {
    final InboxAdapter adapter;

    DrawableCache(InboxAdapter adapter, int maxSize) {
        super(maxSize);
        this.adapter = adapter;
    }

    /**
     * Every entry counts as 1, so maxSize is a number of cards, not a byte size.
     */
    protected int entrySize(Long key, Integer value) {
        return 1;
    }

    /**
     * Runs for each entry leaving the cache. The stored position finds the card, whose thumbnail
     * is dropped and whose tasks are cancelled.
     */
    protected void evict(boolean evicted, Long key, Integer oldValue, Integer newValue) {
        ((InboxCard) adapter.items.get(oldValue)).thumbnail = null;
        InboxAdapter.cancelImageTaskOf(adapter, oldValue);
        adapter.cancelInfoTask(oldValue);
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        evict(evicted, (Long) key, (Integer) oldValue, (Integer) newValue);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return entrySize((Long) key, (Integer) value);
    }
}
