/*
 * Per-task progress record stored as JSON under its deal. id is the transaction id passed to
 * HttpHelper, task links the record to a Task, and status and attribute are its only mutable
 * fields.
 */
package com.obraro.cashking.Models;

import java.util.UUID;

public class TaskTransaction {
    private UUID id;
    private String status;
    private UUID task;
    private String attribute;
    public String getAttribute() {
        return attribute;
    }
    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }
    public String getTaskStatus() {
        return status;
    }
    public UUID getTaskId() {
        return task;
    }
    public UUID getTransactionId() {
        return id;
    }
    public void setTaskStatus(String status) {
        this.status = status;
    }
}
