/*
 * Callback that receives a list of task transactions for an availed deal.
 */
package com.obraro.cashking.Listeners;

import com.obraro.cashking.Models.TaskTransaction;

import java.util.List;

public interface IAvailDealListener {
    public void onDealAvailed(List<TaskTransaction> list);
}
