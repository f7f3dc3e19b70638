/*
 * Holds the empty-state row and looks up its introduction TextView once, so EmptyInboxAdapter can
 * bind text without searching the layout again.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velnenor.getmore.client.R;

class EmptyViewHolder extends RecyclerView.ViewHolder {
    final TextView introView;

    EmptyViewHolder(View itemView) {
        super(itemView);
        introView = (TextView)itemView.findViewById(R.id.inbox_empty_introduction);
    }
}
