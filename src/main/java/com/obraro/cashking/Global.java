/*
 * Holds app-wide constants: the intent extra key for passing a deal, preference keys each paired
 * with the default returned when nothing is stored, the mobile number length, the OTP message
 * pattern and the task status strings. Several defaults act as sentinels, e.g. LoginActivity
 * treats a token equal to PREF_TOKEN_DEFAULT as not logged in.
 */
package com.obraro.cashking;

public class Global {

    public static final String INTENT_EXTRA_DEAL = "extra_deal";

    /**
     * Utility.isNumberValid accepts only strings of exactly this length.
     */
    public static final int MOBILE_NUMBER_LENGTH = 10;

    public static final int DEFAULT_TIME_TO_USE = 60;

    public static final String PREF_AVAILABLE_DEALS = "pref_available_deals";
    public static final String PREF_AVAILABLE_DEALS_DEFAULT = "pref_available_deals_default";

    public static final String PREF_LOCAL_DEALS = "pref_local_deal";
    /**
     * List-type keys default to "[]", an empty JSON array, unlike the sentinel strings used for
     * the other keys.
     */
    public static final String PREF_LOCAL_DEALS_DEFAULT = "[]";

    public static final String PREF_MOBILE_NUMBER = "pref_mobile_number";
    public static final String PREF_MOBILE_NUMBER_DEFAULT = "pref_mobile_number_default";

    public static final String PREF_BALANCE = "pref_balance";
    public static final int PREF_BALANCE_DEFAULT = 0;

    public static final String PREF_HISTORY = "pref_history";
    public static final String PREF_HISTORY_DEFAULT = "[]";

    public static final String PREF_FIREBASE_TOKEN = "pref_firebase_token";
    public static final String PREF_FIREBASE_TOKEN_DEFAULT = "pref_firebase_token_default";


    public static final String PREF_REFERRAL = "pref_referral";
    public static final String PREF_REFERRAL_DEFAULT = "";

    public static final String PREF_REFERRAL_MESSAGE = "pref_referral_message";
    public static final String PREF_REFERRAL_MESSAGE_DEFAULT = "share among your friends, keep the word going.";

    public static final String PREF_REFERRAL_CAMPAIGN = "pref_referral_campaign";
    public static final String PREF_REFERRAL_CAMPAIGN_DEFAULT = "Use my CashKing promo code and get extra sign up bonus.";

    public static final String PREF_TOKEN = "pref_token";
    public static final String PREF_TOKEN_DEFAULT = "pref_token_default";


    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.obraro.cashking";

    /**
     * regex to verify OTP message
     */
    public static final String OTP_REGEX = "OTP to verify your CashKing account is [0-9]{6}";

    /**
     * Compared against stored transaction statuses; DealActivity counts only COMPLETED and
     * verifies only PENDING.
     */
    public interface TASK_STATUS {
        String PENDING = "pending";
        String COMPLETED = "completed";
        String DRAFT = "draft";
    }

}
