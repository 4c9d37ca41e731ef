/*
 * Shows the deals stored on the device, leaving out any deal whose recorded task transactions are
 * all completed. The list is rebuilt from SharedPreferenceHelper on every resume, and no network
 * request is made.
 */
package com.obraro.cashking.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obraro.cashking.Adapters.DealAdapter;
import com.obraro.cashking.Global;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.TaskTransaction;
import com.obraro.cashking.R;

import java.util.Iterator;
import java.util.List;

public class OfferFragment extends Fragment {

    /**
     * Returns a new instance of this fragment. The section number is not used.
     */
    public static OfferFragment newInstance(int sectionNumber) {
        OfferFragment fragment = new OfferFragment();
        return fragment;
    }

    public OfferFragment() {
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

        // The loop below removes items from this list in place.
        List<Deal> deals = SharedPreferenceHelper.getInstance(getActivity()).getLocalDeals();

        // Drop deals whose recorded tasks are all completed
        Iterator<Deal> itr = deals.iterator();
        while(itr.hasNext()) {

            Deal deal = itr.next();
            List<TaskTransaction> tasks = SharedPreferenceHelper.getInstance(getActivity()).getTransactions(deal.getId());
            // A deal with no recorded transactions (null) is kept. An empty list leaves
            // completedTask true, so that deal is removed. Tasks [COMPLETED, PENDING] keep a deal,
            // and [COMPLETED, COMPLETED] drop it.
            if (tasks!=null) {

                boolean completedTask = true;
                for (TaskTransaction task : tasks) {
                    if (!task.getTaskStatus().equals(Global.TASK_STATUS.COMPLETED)) {
                        completedTask=false;
                        break;
                    }
                }
                if (completedTask) {
                    itr.remove();
                }
            }

        }


        // The view exists by now because onCreateView has already returned it.
        ListView dealList = (ListView) getView().findViewById(R.id.listview);

        DealAdapter dealAdapter = new DealAdapter(getActivity(), R.layout.deal_row_item, deals);
        dealList.setAdapter(dealAdapter);
    }

}
