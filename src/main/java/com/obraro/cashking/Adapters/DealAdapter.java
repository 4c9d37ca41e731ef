/*
 * Turns Deal items into list rows showing a picture loaded with Picasso, the title, the short
 * description and a button labelled with the cash reward. Tapping the button opens DealActivity
 * with that deal serialized as JSON. Rows are reused through convertView, so every field is set
 * again on each bind.
 */
package com.obraro.cashking.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obraro.cashking.Activities.DealActivity;
import com.obraro.cashking.Global;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DealAdapter extends ArrayAdapter<Deal> {

    /**
     * Set only by the three-argument constructor; getView uses it for Picasso, string lookup and
     * starting the activity.
     */
    private Context mContext;

    /**
     * Holds the button of the row bound most recently. Each click listener captures its own final
     * deal, so clicks do not read this field.
     */
    private Button mDealButton;

    public DealAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DealAdapter(Context context, int resource, List<Deal> items) {
        super(context, resource, items);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A new row is inflated only when there is no recycled view to reuse.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.deal_row_item, null);
        }

        final Deal deal = getItem(position);

        if (deal != null) {

            ImageView dealRowImage = (ImageView) v.findViewById(R.id.deal_row_iv);
            if (deal.getImage()!=null) {
                Picasso.with(mContext).load(deal.getImage()).into(dealRowImage);
            } else {
                // A recycled row must not keep the previous deal's picture.
                Picasso.with(mContext).cancelRequest(dealRowImage);
                dealRowImage.setImageDrawable(null);
            }

            TextView dealTitle = (TextView) v.findViewById(R.id.title);
            dealTitle.setText(deal.getTitle());

            TextView shortDescription = (TextView) v.findViewById(R.id.short_desc);
            shortDescription.setText(deal.getShortDescription());

            mDealButton = (Button) v.findViewById(R.id.deal_avail_button);
            // With a unit of "$" and a reward of 50, the label reads "$50".
            mDealButton.setText(String.format("%s%d", mContext.getString(R.string.currency_unit), deal.getCashReward()));
            // The listener is replaced on every bind, so a recycled row opens the deal it
            // currently shows.
            mDealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gson = new Gson();

                    Intent intent = new Intent(mContext, DealActivity.class);
                    // The deal travels as Gson JSON under INTENT_EXTRA_DEAL. The side that reads it
                    // must use the same key and JSON form.
                    intent.putExtra(Global.INTENT_EXTRA_DEAL, gson.toJson(deal));
                    mContext.startActivity(intent);
                }
            });
        }

        return v;

    }

}
