package com.obraro.cashking.Models;

import java.util.UUID;

/**
 * One step of a deal as read by Gson. The type picks the handler in TaskFactory, and the attribute
 * carries the type's own value, such as the seconds of use or the days to keep.
 */
public class Task {
    private UUID id;
    private String title,description,type,attribute,url;
    private int cash_reward;

    public UUID getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public int getCashReward() {
        return cash_reward;
    }
    public String getType() {
        return type;
    }
    public String getAttribute() {
        return attribute;
    }
    public String getUrl() {
        return url;
    }
}
