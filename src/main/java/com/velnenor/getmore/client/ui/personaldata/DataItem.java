/*
 * Immutable pair of label text and leading icon for one row of the collection dialog.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.graphics.drawable.Drawable;

class DataItem {
    public final String text;
    public final Drawable icon;

    public DataItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }
}
