/*
 * Binds a list of inbox cards to a RecyclerView and picks a small or large layout by position and
 * a valid or invalid style by showTime. Each card's thumbnail and notification state load in
 * background tasks. Tasks are tracked per position in two maps, so each position keeps at most one
 * tracked task of each kind. They are also tracked per view through a weak tag, so a recycled view
 * drops work for a card it no longer shows. Finished thumbnails stay on the card, and their
 * positions sit in an LRU cache of 40 whose eviction frees them. A holder click sets
 * selectedPosition, and the next bind turns it into one listener call.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;
import com.velnenor.getmore.client.ui.inbox.tasks.ImageCallback;
import com.velnenor.getmore.client.ui.inbox.tasks.ImageLoaderTask;
import com.velnenor.getmore.client.ui.inbox.tasks.NotificationStateListener;
import com.velnenor.getmore.client.ui.inbox.tasks.NotificationStateTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the inbox cards. Images and notification state are loaded in background tasks.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxViewHolder>
        implements ImageCallback, NotificationStateListener {
    /**
     * Shared with the holders and DrawableCache, which index it by adapter position.
     */
    final List<InboxCard> items;
    final WeakReference<Context> contextRef;
    /**
     * Maps a position to its running image task; loadImage and cancelImageTask keep one entry per
     * position at most.
     */
    private final Map<Integer, AsyncTask<?, ?, ?>> imageTasks;
    private final Map<Integer, AsyncTask<?, ?, ?>> infoTasks;
    final InboxCardListener listener;
    /**
     * Maps the inbox id to the position of each card holding a thumbnail; see DrawableCache.
     */
    private final LruCache<Long, Integer> drawableCache;
    private final ImageDbReader loader;
    final float invalidAlpha;
    final int invalidBackgroundColor;
    final int invalidTextColor;
    /**
     * Position whose image goes to the listener on its next bind, or -1 for none.
     */
    int selectedPosition;

    public InboxAdapter(Context context, InboxCardListener listener, List<InboxCard> items,
            ImageDbReader loader) {
        this.items = items;
        // Only the application context is kept, and weakly, so no activity is held; callers check
        // it for null before starting tasks.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.loader = loader;
        this.listener = listener;
        this.selectedPosition = -1;
        this.imageTasks = new HashMap<>();
        this.infoTasks = new HashMap<>();
        this.drawableCache = new DrawableCache(this, 40);
        // Stable ids pair with getItemId, which returns the inbox id.
        this.setHasStableIds(true);

        Resources res = context.getResources();

        TypedValue outValue = new TypedValue();
        // The dimen resource holds a float, so it is read raw through TypedValue rather than as a
        // dimension.
        res.getValue(R.dimen.inbox_card_invalid_alpha, outValue, true);
        invalidAlpha = outValue.getFloat();

        Resources.Theme theme = context.getTheme();
        invalidBackgroundColor = res.getColor(R.color.inbox_card_invalid_color, theme);
        invalidTextColor = res.getColor(R.color.inbox_invalid_text, theme);
    }

    private AsyncTask getRunningTask(View view) {
        Object tag = view.getTag();
        // A view tag holds either kind of weak reference; a collected task or any other tag gives
        // null.
        return tag instanceof AppInfoTaskRef ? ((AppInfoTaskRef) tag).getTask() : (tag instanceof ImageTaskRef ? ((ImageTaskRef) tag).getTask() : null);
    }

    /**
     * A recycled holder may still run a task for another message, so that task is cancelled. The
     * task for this position is always replaced. Nothing starts once the context is gone.
     */
    private void loadInfo(int position, InboxViewHolder holder, String messageName) {
        NotificationStateTask appInfoTask = (NotificationStateTask) this.getRunningTask(holder.itemView);
        if (appInfoTask != null) {
            String taskName = appInfoTask.getMessageName();
            // A null task name counts as a different message, so that task is cancelled.
            if (taskName == null || !taskName.equals(messageName)) {
                appInfoTask.cancel(true);
            }
        }

        this.cancelInfoTask(position);
        Context context = this.contextRef.get();
        if (context != null) {
            NotificationStateTask task = new NotificationStateTask(position, this, holder, messageName, context.getPackageManager());
            holder.itemView.setTag(new AppInfoTaskRef(task));
            // execute returns the task itself, which is stored so cancelInfoTask can reach it by
            // position.
            this.infoTasks.put(Integer.valueOf(position), task.execute(context.getContentResolver()));
        }
    }

    /**
     * A task already loading the same path for this view is kept, unless it was cancelled.
     * Otherwise the view's old task and this position's task are cancelled first, so each
     * position has at most one image task.
     */
    private void loadImage(String imagePath, int position, ImageView imageView) {
        ImageLoaderTask imageTask = (ImageLoaderTask) this.getRunningTask(imageView);
        if (imageTask != null) {
            String taskName = imageTask.getImageName();
            if (taskName != null && taskName.equals(imagePath) && !imageTask.isCancelled()) {
                return;
            }

            imageTask.cancel(true);
        }

        this.cancelImageTask(position);
        ImageLoaderTask task = new ImageLoaderTask(this, imagePath, loader, position);
        imageView.setTag(new ImageTaskRef(task));
        // The ref goes on the view tag before execute, so a later bind of this view finds the
        // running task.
        this.imageTasks.put(Integer.valueOf(position), task.execute());
    }

    void cancelImageTask(int position) {
        if (imageTasks.get(Integer.valueOf(position)) != null) {
            // cancel(true) may interrupt the running load; the entry is removed so the position
            // can start a new task.
            imageTasks.get(Integer.valueOf(position)).cancel(true);
            imageTasks.remove(Integer.valueOf(position));
        }
    }

    final void cancelInfoTask(int id) {
        if (infoTasks.get(Integer.valueOf(id)) != null) {
            infoTasks.get(Integer.valueOf(id)).cancel(true);
            infoTasks.remove(Integer.valueOf(id));
        }
    }

    // Number of cards.
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Types 1 and 2 use the small card layout, 3 and 4 the large one; 2 and 4 are shown as invalid.
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Position 0 gets the large layout, and so does every position when there are at most two
        // cards. For example, with five cards, position 2 with showTime false gives type 2.
        if (position != 0 && items.size() > 2) {
            viewType = items.get(position).showTime ? 1 : 2;
        } else {
            viewType = items.get(position).showTime ? 3 : 4;
        }

        return viewType;
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInboxViewHolder(parent, viewType);
    }

    @Override
    public void setImage(int position, Drawable drawable) {
        if (!items.isEmpty()) {
            this.items.get(position).thumbnail = drawable;
            // Records the card in the LRU cache so eviction can later free this thumbnail; the
            // finished task then leaves the map and the card is redrawn.
            drawableCache.put(this.items.get(position).inboxId, Integer.valueOf(position));
            cancelImageTask(position);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onNotificationStateChecked(int position, InboxViewHolder holder, boolean pending, boolean checked) {
        // Results may arrive after the list was cleared or shrunk; the empty check and the ignored
        // IndexOutOfBoundsException drop such late results.
        if (!items.isEmpty()) {
            try {
                items.get(position).infoPending = pending;
                holder.setChecked(checked);
                cancelInfoTask(position);
            } catch (IndexOutOfBoundsException ignore) {
            }
        }
    }

    @Override
    public void onViewRecycled(InboxViewHolder holder) {
        // A recycled holder starts with the check mark hidden; setChecked shows it again when a
        // state task reports.
        hideCheckMark(holder);
    }

    @Override
    public void onBindViewHolder(InboxViewHolder holder, int position) {
        bindCard(holder, position);
    }

    public void hideCheckMark(InboxViewHolder holder) {
        holder.checkMarkView.setVisibility(View.INVISIBLE);
    }

    public void bindCard(InboxViewHolder holder, int position) {
        InboxCard inbox = items.get(position);
        if (!inbox.expanded && inbox.showTime) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
        }

        if (inbox.showTime) {
            holder.timeView.setText(inbox.timeText);
        }

        holder.titleView.setText(inbox.title);
        // Cleared first so a recycled view does not show the previous card's image while loading.
        holder.imageView.setImageDrawable(null);

        if (inbox.thumbnail != null) {
            holder.imageView.setImageDrawable(inbox.thumbnail);
            // With the tag cleared, a later loadImage on this view finds no old task.
            holder.imageView.setTag(null);
            // The get only refreshes the entry's recency, so a shown thumbnail is evicted last.
            drawableCache.get(inbox.inboxId);
        } else {
            this.loadImage(inbox.imageUri, position, holder.imageView);
        }

        if (this.selectedPosition == position) {
            // Reset before the call so the listener fires once per click.
            this.selectedPosition = -1;
            this.listener.onImageClick(position, inbox, holder.imageView);
        }

        Context context = this.contextRef.get();
        // A state task starts on each bind until a task result reports the card as no longer
        // pending.
        if (inbox.infoPending && context != null) {
            this.loadInfo(position, holder, inbox.messageName);
        }
    }

    // Stable id of the card.
    @Override
    public long getItemId(int position) {
        return items.get(position).inboxId;
    }

    public InboxViewHolder createInboxViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType < 3 ? R.layout.inbox_card_small : R.layout.inbox_card, parent, false);
        InboxViewHolder holder = new InboxViewHolder(this, v);
        if (viewType == 4 || viewType == 2) {
            holder.applyInvalidStyle();
        }

        return holder;
    }

    public void clearAll() {
        // Cancels outstanding image tasks, drops every thumbnail and cancels state tasks, then
        // empties the list and both task maps.
        Iterator iterator = imageTasks.values().iterator();

        AsyncTask task;
        while (iterator.hasNext()) {
            task = (AsyncTask) iterator.next();
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }

        iterator = items.iterator();

        while (iterator.hasNext()) {
            ((InboxCard) iterator.next()).thumbnail = null;
        }

        iterator = infoTasks.values().iterator();

        while (iterator.hasNext()) {
            task = (AsyncTask) iterator.next();
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }

        items.clear();
        imageTasks.clear();
        infoTasks.clear();
    }

    @Override
    public Context getApplicationContext() {
        return null;
    }

    @Override
    public ContentResolver getContentResolver() {
        return null;
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }
}
