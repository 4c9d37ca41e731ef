package com.obraro.cashking.Listeners;

/**
 * Callbacks for the results of OTP request, OTP verification and OTP fetch.
 */
public interface IRequestOTPListener {
    public void statusCallback(boolean status,String message, boolean shouldFinish);
    public void onOTPVerify(String token,String mobile,String referral);
    public void onOTPFetch(String otp);
}
