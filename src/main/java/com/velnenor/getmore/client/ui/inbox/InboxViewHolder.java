/*
 * Holds one card's views and turns clicks into adapter state changes. A click on an unexpanded
 * timed card marks it expanded and asks the adapter to rebind. A click on an expanded card, and
 * any long press, go straight to the listener. Invalid cards lose both click listeners and are
 * dimmed with the adapter's colours and alpha.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.getmore.client.R;

public class InboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    final InboxAdapter adapter;
    public final TextView titleView;
    public final TextView timeView;
    public final TextView validView;
    public final FrameLayout imageFrame;
    public final ImageView imageView;
    public final ImageView checkMarkView;
    public final LinearLayout holderLayout;

    public InboxViewHolder(InboxAdapter adapter, View v) {
        super(v);
        this.adapter = adapter;
        titleView = (TextView) v.findViewById(R.id.txtTitle);
        timeView = (TextView) v.findViewById(R.id.txtTime);
        validView = (TextView) v.findViewById(R.id.txtValid);
        imageFrame = (FrameLayout) v.findViewById(R.id.imgFrame);
        imageView = (ImageView) v.findViewById(R.id.img);
        checkMarkView = (ImageView) v.findViewById(R.id.checkMark);
        holderLayout = (LinearLayout) v.findViewById(R.id.inbox_holder);
        holderLayout.setOnClickListener(this);
        holderLayout.setOnLongClickListener(this);
    }

    public void setChecked(boolean checked) {
        // isShown is also false when an ancestor is hidden, so the mark is compared with what is
        // on screen. The ease-in animation plays only when showing the mark while the context is
        // alive.
        if (checked != checkMarkView.isShown()) {
            Context context = this.adapter.contextRef.get();
            if(checked && context != null) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.ease_in);
                this.checkMarkView.startAnimation(animation);
            }

            checkMarkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        this.setChecked(false);
        int position = getAdapterPosition();
        InboxCard inbox = this.adapter.items.get(position);
        if (inbox.showTime) {
            if (!inbox.expanded) {
                // Setting selectedPosition before notifyItemChanged makes the following bindCard
                // call onImageClick once, with the rebound image view.
                adapter.items.get(position).expanded = true;
                adapter.selectedPosition = position;
                adapter.notifyItemChanged(position);
            } else {
                adapter.listener.onImageClick(position, inbox, view.findViewById(R.id.img));
            }

        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        InboxCard inbox = this.adapter.items.get(position);
        adapter.listener.onItemLongClick(inbox);
        // Returning true consumes the long press so no click follows.
        return true;
    }

    public void applyInvalidStyle() {
        validView.setVisibility(View.VISIBLE);
        // With the listeners removed, invalid cards ignore taps and long presses.
        holderLayout.setOnClickListener(null);
        holderLayout.setOnLongClickListener(null);
        holderLayout.setBackgroundColor(adapter.invalidBackgroundColor);
        imageView.setAlpha(adapter.invalidAlpha);
        itemView.setBackgroundColor(adapter.invalidBackgroundColor);
        titleView.setTextColor(adapter.invalidTextColor);
        titleView.setAlpha(adapter.invalidAlpha);
    }
}
