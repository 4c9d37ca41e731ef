/*
 * Callback that receives an OTP string taken from an incoming message.
 */
package com.obraro.cashking.Listeners;

public interface ISmsListener {
    public void messageReceived(String otp);
}
