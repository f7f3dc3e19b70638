/*
 * Renders DataItem rows for the collection dialog. It reuses a recycled view when one is given,
 * inflates the row layout otherwise, then sets the label with its icon on the left.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnenor.getmore.client.R;

import java.util.List;

class DataItemAdapter extends ArrayAdapter<DataItem> {
    private final List<DataItem> items;

    public DataItemAdapter(Activity activity, List<DataItem> data) {
        super(activity, R.layout.personal_data_collection_item, data);
        items = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View result = view;

        if (result == null) {
            result = View.inflate(getContext(), R.layout.personal_data_collection_item, null);
        }

        Resources res = getContext().getResources();
        DataItem data = items.get(position);
        TextView field = (TextView) result.findViewById(R.id.txtItemName);

        field.setText(data.text);
        field.setCompoundDrawablesWithIntrinsicBounds(data.icon, null, null, null);

        // The resource is a plain integer read as dp and converted to pixels for this screen, then
        // truncated by the cast; for example, 8 at density 2.0 gives 16 px.
        int padding = res.getInteger(R.integer.personal_data_list_image_padding);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, res.getDisplayMetrics());

        field.setCompoundDrawablePadding(padding);
        return field;
    }
}
