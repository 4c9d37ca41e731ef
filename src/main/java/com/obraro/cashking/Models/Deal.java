/*
 * Read-only deal model filled by Gson through reflection. The snake_case field names have no
 * annotations, so they must match the JSON keys exactly, and the getters expose them in camelCase.
 * Deals are stored in the lists kept by SharedPreferenceHelper.
 */
package com.obraro.cashking.Models;

import java.util.List;
import java.util.UUID;

public class Deal {
    private UUID id;
    private String title,short_description,description,image,status,package_id;
    private int cash_reward;
    private List<Task> tasks;

    public UUID getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getShortDescription() {
        return short_description;
    }
    public String getDescription() {
        return description;
    }
    public String getImage() {
        return image;
    }
    public int getCashReward() {
        return cash_reward;
    }
    public String getStatus() {
        return status;
    }
    public String getPackageId() {
        return package_id;
    }
    public List<Task> getTasks() {
        return tasks;
    }
}
