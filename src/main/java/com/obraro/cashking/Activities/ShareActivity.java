/*
 * Shows the user's referral code and a referral status message, and lets them share a campaign
 * text through any app that accepts plain text. Each resume fetches data from the server through
 * getDeals. Of the listener callbacks, only the referral one and the logout one act here: the
 * first stores the new message and campaign text and redraws, the second logs the user out.
 */
package com.obraro.cashking.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obraro.cashking.Helpers.HttpHelper;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.Listeners.IGetDealListener;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;
import com.obraro.cashking.R;
import com.obraro.cashking.Utility;

import java.util.List;

public class ShareActivity extends BaseActivity implements IGetDealListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // layout already in place.
        setContentView(R.layout.activity_share);
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.referral_code_tv)).setText(SharedPreferenceHelper.getInstance(this).getReferral());
        findViewById(R.id.referral_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares the stored campaign text, which is the default from Global until
                // onReferralFetched saves one.
                sendIntent.putExtra(Intent.EXTRA_TEXT, SharedPreferenceHelper.getInstance(ShareActivity.this).getReferralCampaign());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        refreshView();
    }

    /**
     * Reads from preferences rather than from a response, so the stored or default message shows
     * before any fetch has finished.
     */
    private void refreshView() {
        ((TextView)findViewById(R.id.referral_status_tv)).setText(SharedPreferenceHelper.getInstance(this).getReferralMessage());
    }

    @Override
    protected void onResume() {
        super.onResume();
        HttpHelper.getInstance(this).getDeals(this);
    }

    @Override
    public void onDealsFetched(List<Deal> deals) {

    }

    @Override
    public void onBalanceFetched(int balance) {

    }

    @Override
    public void onHistoryFetched(List<History> history) {

    }

    @Override
    public void onReferralFetched(String message, String campaign) {
        SharedPreferenceHelper.getInstance(this).setReferralMessage(message);
        SharedPreferenceHelper.getInstance(this).setReferralCampaign(campaign);
        refreshView();
    }

    @Override
    public void onLoggedOut() {
        Utility.getInstance(this).logOutUser(this);
    }

    @Override
    public void onStatusFetched(String pendingStatus) {

    }
}
