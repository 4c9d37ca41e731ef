/*
 * Lists the deals the user can still take. On each resume it asks HttpHelper for fresh data with
 * itself as the listener and meanwhile shows the list cached in preferences. When deals arrive,
 * any whose package is already installed is removed, and the rest are cached as JSON and shown.
 * The other callbacks store balance, history and referral data, log the user out, or block the app
 * with a dialog that cannot be cancelled, for maintenance or a required update.
 */
package com.obraro.cashking.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obraro.cashking.Activities.MainActivity;
import com.obraro.cashking.Adapters.DealAdapter;
import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IGetDealListener;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

public class AvailableFragment extends Fragment implements IGetDealListener {

    /**
     * Returns a new instance of this fragment. The section number is not used.
     */
    public static AvailableFragment newInstance(int sectionNumber) {
        AvailableFragment fragment = new AvailableFragment();
        return fragment;
    }

    public AvailableFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request goes out first, and the cached list fills the screen until the reply
        // replaces it.
        HttpHelper.getInstance(getActivity()).getDeals(AvailableFragment.this);

        List<Deal> deals = SharedPreferenceHelper.getInstance(getActivity()).getAvailableDeals();
        // A null result leaves the list as it was until the fetch returns.
        if (deals!=null){
            updateList(deals);
        }

    }

    @Override
    public void onDealsFetched(List<Deal> deals) {
        Log.d("deals", deals.toString());

        final Activity activity = getActivity();
        // A reply can arrive after the fragment has left its activity. In that case the filtering,
        // caching and display are all skipped.
        if (activity!=null) {

            // Drop deals whose app is already installed
            Iterator<Deal> itr = deals.iterator();
            while (itr.hasNext()) {
                Deal deal = itr.next();
                // The iterator removes installed deals from the list it was given. Out of three
                // deals with one installed, two are cached and shown.
                if (Utility.getInstance(activity).isAppInstalled(deal.getPackageId())) {
                    itr.remove();
                }
            }

            // The cache holds the filtered list, so the next onResume also leaves out deals that
            // were installed at fetch time.
            SharedPreferenceHelper.getInstance(activity).setAvailableDeals(new Gson().toJson(deals));

            updateList(deals);
        }
    }

    @Override
    public void onBalanceFetched(int balance) {
        // The host activity must be MainActivity for the cast below to succeed. A reply that
        // arrives after the fragment left its activity is only stored.
        SharedPreferenceHelper.getInstance(getActivity()).setBalance(balance);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateBalance();
        }
    }

    @Override
    public void onHistoryFetched(List<History> history) {
        // The history is only stored; nothing on this screen shows it.
        SharedPreferenceHelper.getInstance(getActivity()).setHistory(new Gson().toJson(history));
    }

    @Override
    public void onReferralFetched(String message, String campaign) {
        SharedPreferenceHelper.getInstance(getActivity()).setReferralMessage(message);
        SharedPreferenceHelper.getInstance(getActivity()).setReferralCampaign(campaign);
    }

    @Override
    public void onLoggedOut() {
        if (getActivity() != null) {
            Utility.getInstance(getActivity()).logOutUser(getActivity());
        }
    }


    @Override
    public void onStatusFetched(String status) {
        // Matches the exact strings. Any other value does nothing, the same as "normal".
        switch (status) {
            case "normal":
                break;
            case "deactive":
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Sorry!")
                            .setMessage("We are down for maintenance, but we will be up shortly.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog cannot be cancelled, so OK is the only way out,
                                    // and it finishes the host activity.
                                    getActivity().finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            case "update":
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Sorry!")
                            .setMessage("This version of CashKing is no longer supported. Please update from Play Store.")
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent browse = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(Global.PLAY_STORE_URL));
                                    // Opens the store address with ACTION_VIEW. The host activity
                                    // is not finished here.
                                    startActivity(browse);
                                }
                            })
                            .setCancelable(false)
                            .show();

                }
                break;
        }
    }

    /**
     * Does nothing when the fragment has no view yet or no longer has one. It builds a new adapter
     * each time, and an empty list shows no_offer_layout, for example when every fetched deal is
     * already installed.
     */
    private void updateList(List<Deal> deals){
        View view = getView();
        if (view != null) {
            ListView dealList = (ListView) getView().findViewById(R.id.listview);

            DealAdapter dealAdapter = new DealAdapter(getActivity(), R.layout.deal_row_item, deals);
            dealList.setAdapter(dealAdapter);

            if (deals.size() == 0) {
                view.findViewById(R.id.no_offer_layout).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.no_offer_layout).setVisibility(View.GONE);
            }
        }
    }
}
