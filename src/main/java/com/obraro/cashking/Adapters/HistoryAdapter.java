/*
 * Renders History entries as rows: the description, a signed amount (green for zero or more, red
 * for less than zero), and the time since the entry was created. Recycled rows are rebound in full
 * on each call.
 */
package com.obraro.cashking.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obraro.cashking.Models.History;
import com.obraro.cashking.R;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<History> {

    private Context mContext;

    public HistoryAdapter(Context context, int resource, List<History> items) {
        super(context, resource, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, null);
        }

        final History history = getItem(position);

        if (history != null) {

            TextView textView = (TextView) v.findViewById(R.id.history_list_item_description);
            textView.setText(history.getDescription());

            int amount = history.getAmount();
            textView = (TextView) v.findViewById(R.id.history_list_item_amount);
            // Zero counts as a credit and is shown in green.
            if (amount >= 0) {
                textView.setText(String.format("%s%d",mContext.getString(R.string.currency_unit), amount));
                textView.setTextColor(Color.parseColor("#9fe8ad"));
            } else {
                // Negating the amount moves the sign in front of the unit: -30 with a unit of "$"
                // reads "-$30" in red.
                textView.setText(String.format("-%s%d",mContext.getString(R.string.currency_unit), amount * -1));
                textView.setTextColor(Color.parseColor("#e3876e"));
            }

            // Relative time rounded to minutes, for example "5 minutes ago". getCreatedAt must
            // not be null here.
            CharSequence ago = DateUtils.getRelativeTimeSpanString(history.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            textView = (TextView) v.findViewById(R.id.history_list_time);
            textView.setText(ago);
        }

        return v;

    }

}
