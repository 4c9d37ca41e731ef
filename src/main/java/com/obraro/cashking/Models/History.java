package com.obraro.cashking.Models;

import java.util.Date;

/**
 * A wallet entry as read by Gson. A negative amount is a debit.
 */
public class History {
    private String description;
    private int amount;
    private Date created_at;

    public String getDescription() {
        return description;
    }
    public int getAmount() {
        return amount;
    }
    public Date getCreatedAt() {
        return created_at;
    }
}
