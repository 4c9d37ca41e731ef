package com.obraro.cashking.Listeners;

/**
 * Callbacks for the results of the status check, OTP request and OTP verification.
 */
public interface IRequestOTPListener {
    public void statusCallback(boolean success,String message, boolean grantReferral);
    public void onOTPVerify(String status,String token,String referral);
    public void onOTPFetch(String status);
}
