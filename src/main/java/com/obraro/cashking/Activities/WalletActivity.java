/*
 * Shows the user's wallet: the stored balance and history, plus a redeem button that opens a
 * dialog asking for a mobile number and an amount. Valid input goes to HttpHelper.redeem with this
 * activity as the listener. The button stays disabled with a "redeeming" label until onResponse
 * arrives, which shows the server status and requests deals again. The balance and history
 * callbacks write to SharedPreferenceHelper, and the history callback redraws the screen from
 * those stored values rather than from its arguments.
 */
package com.obraro.cashking.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obraro.cashking.Adapters.HistoryAdapter;
import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IGetDealListener;
import com.obraro.cashking.Listeners.IRefreshViewListener;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;
import com.google.gson.Gson;

import java.util.List;

public class WalletActivity extends BaseActivity implements IRefreshViewListener, IGetDealListener{

    private Button redeemButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wallet);
        super.onCreate(savedInstanceState);
        // Captured as final so the click listener below can inflate the dialog layout each time
        // the button is pressed.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        redeemButton = (Button) findViewById(R.id.redeem_button);

        redeemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WalletActivity.this);

                View dialogView = layoutInflater.inflate(R.layout.redeem_dialog, null, false);

                final EditText mobileEditText = (EditText) dialogView.findViewById(R.id.redeem_mobile_et);
                final EditText amountEditText = (EditText) dialogView.findViewById(R.id.redeem_amount_et);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(dialogView)
                        // Add action buttons
                        .setTitle(getString(R.string.redeem_heading))
                        .setCancelable(false)
                        .setPositiveButton(R.string.redeem_dialog_positive, null)
                        .setNegativeButton(R.string.redeem_dialog_negative, null);

                // The buttons were given null listeners, and real ones are attached in onShow. The
                // default handlers dismiss the dialog on every click, so an invalid entry would
                // close it; attaching our own listeners keeps the dialog open with field errors.
                final AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(final DialogInterface dialog) {
                        // getButton returns the dialog's buttons only once the dialog has been
                        // shown, which is why this wiring sits in onShow.
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String mobile = mobileEditText.getText().toString();
                                String amount = amountEditText.getText().toString();

                                // Both fields are checked before any error is set, so one tap can
                                // flag the mobile number and the amount together.
                                boolean mobileValid = Utility.getInstance(WalletActivity.this).isNumberValid(mobile);
                                boolean amountValid = Utility.getInstance(WalletActivity.this).isAmountValid(amount);

                                if (!mobileValid)
                                    mobileEditText.setError(getString(R.string.redeem_mobile_error));

                                if (!amountValid)
                                    amountEditText.setError(getString(R.string.redeem_amount_error));

                                if (mobileValid && amountValid){
                                    // The result comes back through onResponse. The dialog closes
                                    // only on valid input, and the button stays disabled until
                                    // that reply arrives.
                                    HttpHelper.getInstance(WalletActivity.this).redeem(WalletActivity.this,mobile,amount);
                                    showLoading();
                                    dialog.dismiss();
                                }
                            }
                        });

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });

        // Draws the cached balance and history at once, before any network reply.
        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and the replies arrive through the listener callbacks below.
        HttpHelper.getInstance(WalletActivity.this).getDeals(WalletActivity.this);
    }

    /**
     * Rebuilds the whole screen from preferences and creates a new adapter on every call. With a
     * currency unit of "$" and a balance of 120, the amount reads "$120".
     */
    private void refreshView(){
        ((TextView) findViewById(R.id.wallet_amount_tv)).setText(String.format("%s%d", getString(R.string.currency_unit), SharedPreferenceHelper.getInstance(this).getBalance()));

        ListView historyListView = (ListView) findViewById(R.id.history_list);

        List<History> historyList = SharedPreferenceHelper.getInstance(this).getHistory();

        HistoryAdapter historyAdapter = new HistoryAdapter(this, R.layout.deal_row_item, historyList);
        historyListView.setAdapter(historyAdapter);
    }

    /**
     * Disables the button so a second redemption cannot start while one is pending.
     */
    private void showLoading() {
        redeemButton.setEnabled(false);
        redeemButton.setText(getString(R.string.redeeming));
    }

    private void hideLoading() {
        redeemButton.setEnabled(true);
        redeemButton.setText(getString(R.string.redeem));
    }

    @Override
    public void onResponse(String status) {
        // A null status leaves the previous status text in place. Deals are then fetched again, so
        // the balance and history can reflect the redemption.
        hideLoading();
        if (status!= null)
            ((TextView) findViewById(R.id.redeem_server_status)).setText(status);
        HttpHelper.getInstance(WalletActivity.this).getDeals(WalletActivity.this);
    }

    @Override
    public void onDealsFetched(List<Deal> deals) {

    }

    @Override
    public void onBalanceFetched(int balance) {
        // Only stores the balance. The amount text changes on the next refreshView, for example
        // when the history reply arrives.
        SharedPreferenceHelper.getInstance(WalletActivity.this).setBalance(balance);
    }

    @Override
    public void onHistoryFetched(List<History> history) {
        // Stored as Gson JSON, which refreshView reads back through getHistory.
        SharedPreferenceHelper.getInstance(WalletActivity.this).setHistory(new Gson().toJson(history));
        refreshView();
    }

    @Override
    public void onReferralFetched(String message, String campaign) {

    }

    @Override
    public void onLoggedOut() {
        Utility.getInstance(WalletActivity.this).logOutUser(WalletActivity.this);
    }

    @Override
    public void onStatusFetched(String status) {

    }
}
