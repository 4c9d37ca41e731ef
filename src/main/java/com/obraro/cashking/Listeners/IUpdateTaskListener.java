/*
 * Callback that receives a single status string as its response.
 */
package com.obraro.cashking.Listeners;

public interface IUpdateTaskListener {
    public void onResponse(String status);
}
