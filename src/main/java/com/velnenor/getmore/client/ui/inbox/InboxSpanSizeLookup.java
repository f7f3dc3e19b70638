package com.velnenor.getmore.client.ui.inbox;

import android.support.v7.widget.GridLayoutManager;

/**
 * Lets the first item span the full row; all other items take one column.
 */
class InboxSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final InboxActivity activity;
    final int spanCount;

    InboxSpanSizeLookup(InboxActivity a, int spanCount) {
        activity = a;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        // With spanCount 3, position 0 fills a row and positions 1 to 3 share the next one.
        return position == 0 ? spanCount : 1;
    }
}
