/*
 * Callback taking a status string; task classes pass the transaction's new status.
 */
package com.obraro.cashking.Listeners;

public interface IRefreshViewListener {
    public void onResponse(String status);
}
