/*
 * Callbacks for deal-screen results: the deal list, balance, history, a status string, logout, and
 * the referral message and campaign. Each result has its own method.
 */
package com.obraro.cashking.Listeners;

import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;

import java.util.List;

public interface IGetDealListener {
    public void onDealsFetched(List<Deal> deals);
    public void onBalanceFetched(int balance);
    public void onHistoryFetched(List<History> histories);
    public void onStatusFetched(String response);
    public void onLoggedOut();
    public void onReferralFetched(String referralMessage,String referralCampaign);
}
