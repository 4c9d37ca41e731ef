/*
 * Keeps app state in three private SharedPreferences files: login data (mobile number, token,
 * referral), deal data (per-deal transaction lists keyed by the deal UUID string, local and
 * available deal lists, balance, history, referral message and campaign) and user data (the
 * Firebase token). Lists are stored as Gson JSON strings, so each read parses the whole string and
 * each update reads, changes and rewrites the whole list. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background. Callers share one instance
 * obtained through getInstance.
 */
package com.obraro.cashking.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.obraro.cashking.Global;
import com.obraro.cashking.Models.Deal;
import com.obraro.cashking.Models.History;
import com.obraro.cashking.Models.TaskTransaction;
import com.obraro.cashking.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.UUID;

public class SharedPreferenceHelper {

    /**
     * Created on the first getInstance call and reused after that, so all callers share the same
     * three preference objects.
     */
    private static SharedPreferenceHelper sInstance;
    private SharedPreferences mLoginPreference, mDealPreference, mUserPreference;
    /**
     * Private so instances come only from getInstance; each preference file name comes from a
     * string resource.
     */
    private SharedPreferenceHelper(Context context){
        mLoginPreference = context.getSharedPreferences(context.getString(R.string.login_preference), Context.MODE_PRIVATE);
        mDealPreference = context.getSharedPreferences(context.getString(R.string.deal_preference), Context.MODE_PRIVATE);
        mUserPreference = context.getSharedPreferences(context.getString(R.string.user_preference), Context.MODE_PRIVATE);
    }

    public static SharedPreferenceHelper getInstance(Context context){
        if(sInstance == null){
            // Holding the application context rather than the caller's keeps a short-lived
            // Activity from being retained by this static instance.
            sInstance = new SharedPreferenceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getMobileNumber(){
        return mLoginPreference.getString(Global.PREF_MOBILE_NUMBER,Global.PREF_MOBILE_NUMBER_DEFAULT);
    }
    public void setMobileNumber(String mobile){
        mLoginPreference.edit().putString(Global.PREF_MOBILE_NUMBER,mobile).apply();
    }

    /**
     * Replaces the whole stored list for the deal; the key is the deal UUID's string form, the
     * same key that getTransactions and isDealAvailed read.
     */
    public void setTransactions(UUID dealId,List<TaskTransaction> transactions){
        mDealPreference.edit().putString(dealId.toString(),new Gson().toJson(transactions)).apply();
    }

    /**
     * Read-modify-write of the local deal list: parses the stored JSON, or the default, into a
     * list, appends the deal and writes the whole list back. Adding the same deal twice stores two
     * copies.
     */
    public void addDealLocally(Deal deal){
        String dealString = mDealPreference.getString(Global.PREF_LOCAL_DEALS,Global.PREF_LOCAL_DEALS_DEFAULT);
        List<Deal> deals = new Gson().fromJson(dealString,new TypeToken<List<Deal>>(){}.getType());
        deals.add(deal);
        mDealPreference.edit().putString(Global.PREF_LOCAL_DEALS,new Gson().toJson(deals)).apply();
    }

    /**
     * An absent key and a stored empty array both read as "[]" and return null rather than an
     * empty list, so callers must null-check; any other string is parsed by Gson.
     */
    public List<TaskTransaction> getTransactions(UUID dealId){
        String transactions = mDealPreference.getString(dealId.toString(),"[]");
        if(!transactions.equals("[]")) {
            return new Gson().fromJson(transactions, new TypeToken<List<TaskTransaction>>() {
            }.getType());
        }
        return null;
    }

    /**
     * Linear scan that returns the transaction id of the first entry whose task id equals taskId,
     * or null when the deal has no stored transactions or no task matches.
     */
    public UUID getTransactionId(UUID dealId,UUID taskId){
        UUID id = null;
        List<TaskTransaction> taskTransactions = getTransactions(dealId);
        if(taskTransactions == null){
            return null;
        }
        for(TaskTransaction transaction : taskTransactions){
            if(transaction.getTaskId().equals(taskId)){
                id = transaction.getTransactionId();
                break;
            }
        }
        return id;
    }

    /**
     * Compares the raw string without parsing it, so it is true exactly when getTransactions would
     * return non-null.
     */
    public boolean isDealAvailed(UUID dealId){
        String transactions = mDealPreference.getString(dealId.toString(),"[]");
        return !transactions.equals("[]");
    }

    /**
     * Parses the stored value or the default directly, with no emptiness check, unlike
     * getAvailableDeals.
     */
    public List<Deal> getLocalDeals(){
        return new Gson().fromJson(mDealPreference.getString(Global.PREF_LOCAL_DEALS,Global.PREF_LOCAL_DEALS_DEFAULT),new TypeToken<List<Deal>>(){}.getType());
    }

    /**
     * Stores the JSON string as given; getAvailableDeals later parses it as a list of Deal.
     */
    public void setAvailableDeals(String deals){
        mDealPreference.edit().putString(Global.PREF_AVAILABLE_DEALS,deals).apply();
    }

    public List<Deal> getAvailableDeals(){
        String deals = mDealPreference.getString(Global.PREF_AVAILABLE_DEALS, Global.PREF_AVAILABLE_DEALS_DEFAULT);
        // Returns null, not an empty list, when nothing has been stored.
        if(!deals.equals(Global.PREF_AVAILABLE_DEALS_DEFAULT)){
            return new Gson().fromJson(deals,new TypeToken<List<Deal>>(){}.getType());
        }
        return null;
    }

    /**
     * Removes the first deal with a matching id and rewrites the list. The loop breaks right after
     * remove, so the for-each iterator never advances over the changed list. With no stored list,
     * nothing is written.
     */
    public void removeDealFromAvailable(UUID dealId){
        List<Deal> availableDeals = getAvailableDeals();
        if(availableDeals != null) {
            for (Deal deal : availableDeals) {
                if (deal.getId().equals(dealId)) {
                    availableDeals.remove(deal);
                    break;
                }
            }
            setAvailableDeals(new Gson().toJson(availableDeals));
        }
    }

    /**
     * Looks only in the local deal list, not the available one; returns null when the deal is
     * absent.
     */
    public String getPackageId(UUID dealId) {
        List<Deal> localDeals = getLocalDeals();
        if(localDeals != null) {
            for (Deal deal : localDeals) {
                if (deal.getId().equals(dealId)) {
                    return deal.getPackageId();
                }
            }
        }
        return null;
    }
    /**
     * Sets the status of the first transaction whose task id matches. An unmatched taskId still
     * rewrites the unchanged list; a deal with no stored transactions is left as it is.
     */
    public void setTransactionStatus(UUID dealId,UUID taskId,String status){
        List<TaskTransaction> taskTransactions = getTransactions(dealId);
        if(taskTransactions == null){
            return;
        }
        for(int i=0;i<taskTransactions.size();i++){
            TaskTransaction transaction = taskTransactions.get(i);
            if(transaction.getTaskId().equals(taskId)){
                // The transaction is changed in place, so the set call stores the same reference
                // back at index i.
                transaction.setTaskStatus(status);
                taskTransactions.set(i,transaction);
                break;
            }
        }
        mDealPreference.edit().putString(dealId.toString(),new Gson().toJson(taskTransactions)).apply();
    }
    /**
     * Same rewrite as setTransactionStatus, applied to the attribute field.
     */
    public void setTransactionAttribute(UUID dealId,UUID taskId,String attribute){
        List<TaskTransaction> taskTransactions = getTransactions(dealId);
        if(taskTransactions == null){
            return;
        }
        for(int i=0;i<taskTransactions.size();i++){
            TaskTransaction transaction = taskTransactions.get(i);
            if(transaction.getTaskId().equals(taskId)){
                transaction.setAttribute(attribute);
                taskTransactions.set(i,transaction);
                break;
            }
        }
        mDealPreference.edit().putString(dealId.toString(),new Gson().toJson(taskTransactions)).apply();
    }

    /**
     * Returns the attribute of the first matching transaction, or null when the deal has no stored
     * transactions or no task matches. A matched transaction can also return null.
     */
    public String getTransactionAttribute(UUID dealId,UUID taskId){
        List<TaskTransaction> taskTransactions = getTransactions(dealId);
        if(taskTransactions != null) {
            for (int i = 0; i < taskTransactions.size(); i++) {
                TaskTransaction transaction = taskTransactions.get(i);
                if (transaction.getTaskId().equals(taskId)) {
                    return transaction.getAttribute();
                }
            }
        }
        return null;
    }

    /**
     * Kept in the deal file, so clearLoginDetails resets it and getBalance then returns
     * PREF_BALANCE_DEFAULT.
     */
    public void setBalance(int balance){
        mDealPreference.edit().putInt(Global.PREF_BALANCE,balance).apply();
    }

    /**
     * Stores the raw JSON string that getHistory parses into History objects.
     */
    public void setHistory(String history){
        mDealPreference.edit().putString(Global.PREF_HISTORY,history).apply();
    }

    public int getBalance(){
        return mDealPreference.getInt(Global.PREF_BALANCE,Global.PREF_BALANCE_DEFAULT);
    }
    public List<History> getHistory(){
        String historyList = mDealPreference.getString(Global.PREF_HISTORY,Global.PREF_HISTORY_DEFAULT);
        return new Gson().fromJson(historyList,new TypeToken<List<History>>(){}.getType());
    }

    public void setToken(String token){
        mLoginPreference.edit().putString(Global.PREF_TOKEN,token).apply();
    }

    public void setReferral(String referral){
        mLoginPreference.edit().putString(Global.PREF_REFERRAL,referral).apply();
    }

    public String getToken(){
        // Returns PREF_TOKEN_DEFAULT when no token is stored.
        return mLoginPreference.getString(Global.PREF_TOKEN,Global.PREF_TOKEN_DEFAULT);
    }

    public String getReferral(){
        return mLoginPreference.getString(Global.PREF_REFERRAL,Global.PREF_REFERRAL_DEFAULT);
    }

    /**
     * Kept in the user file, which clearLoginDetails does not clear, so the Firebase token
     * survives a logout.
     */
    public void setFirebaseToken(String refreshedToken){
        mUserPreference.edit().putString(Global.PREF_FIREBASE_TOKEN,refreshedToken).apply();
    }

    public String getFirebaseToken(){
        return mUserPreference.getString(Global.PREF_FIREBASE_TOKEN,Global.PREF_FIREBASE_TOKEN_DEFAULT);
    }

    public void setReferralMessage(String s) {
        mDealPreference.edit().putString(Global.PREF_REFERRAL_MESSAGE,s).apply();
    }

    public String getReferralMessage() {
        return mDealPreference.getString(Global.PREF_REFERRAL_MESSAGE,Global.PREF_REFERRAL_MESSAGE_DEFAULT);
    }

    public void setReferralCampaign(String s) {
        mDealPreference.edit().putString(Global.PREF_REFERRAL_CAMPAIGN,s).apply();
    }

    public String getReferralCampaign() {
        return mDealPreference.getString(Global.PREF_REFERRAL_CAMPAIGN,Global.PREF_REFERRAL_CAMPAIGN_DEFAULT);
    }

    /**
     * Empties the login and deal files: mobile number, token, referral, all per-deal transactions,
     * both deal lists, balance, history and referral text. The user file is left unchanged.
     */
    public void clearLoginDetails() {
        mLoginPreference.edit().clear().apply();
        mDealPreference.edit().clear().apply();
    }
}
