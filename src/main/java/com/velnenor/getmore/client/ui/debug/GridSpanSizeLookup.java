/*
 * Makes the grid's first item fill a whole row while every other item takes a single column.
 */
package com.velnenor.getmore.client.ui.debug;

import android.support.v7.widget.GridLayoutManager;

class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    final DebugInboxActivity activity;
    final int spanCount;

    GridSpanSizeLookup(DebugInboxActivity activity, int numberOfColumns) {
        this.activity = activity;
        spanCount = numberOfColumns;
    }

    @Override
    public int getSpanSize(int position) {
        // For example, with 3 columns position 0 returns 3, and positions 1 and up return 1.
        return position == 0 ? spanCount : 1;
    }
}
