/*
 * Holds one inbox message's display data. The id doubles as the post time in milliseconds, and the
 * time label is built from it once at construction. The adapter and holder change expanded,
 * showTime and infoPending while the card is shown.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import java.util.concurrent.TimeUnit;

public class InboxCard {
    public final long inboxId;
    public final String messageName;
    public final String title;
    public final String conditionData;
    public final String imageUri;
    public Drawable thumbnail;
    public String timeText;
    public boolean expanded;
    public boolean showTime;
    public boolean infoPending;

    public InboxCard(long inboxId, String messageName, String imageName, String conditionData, String title, boolean expanded, boolean showTime, Context context) {
        if (title == null) {
            throw new IllegalArgumentException("Inbox with no title");
        } else {
            this.inboxId = inboxId;
            this.messageName = messageName;
            this.imageUri = imageName;
            this.conditionData = conditionData;
            this.title = title;
            this.expanded = expanded;
            this.showTime = showTime;
            this.timeText = formatTime(context, System.currentTimeMillis(), inboxId);
            // Starts true so the first bind launches a notification state task, whose result sets
            // it.
            this.infoPending = true;
        }
    }

    private String formatTime(Context context, long currentTime, long postTime) {
        String time = null;
        if (DateUtils.isToday(postTime)) {
            // A post from today under three hours old gives a relative phrase at any resolution,
            // such as one from 45 minutes before now. A post from earlier today gives the clock
            // time. Any other day gives a day-resolution phrase with an abbreviated-month date.
            if (currentTime - postTime < TimeUnit.HOURS.toMillis(3L)) {
                time = DateUtils.getRelativeTimeSpanString(postTime, currentTime, 0L).toString();
            } else {
                time = DateUtils.formatDateTime(context, postTime, DateUtils.FORMAT_SHOW_TIME);
            }
        } else {
            time = DateUtils.getRelativeTimeSpanString(postTime, currentTime, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }

        return time;
    }
}
