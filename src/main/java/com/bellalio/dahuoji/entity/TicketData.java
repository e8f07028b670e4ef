/*
 * Wraps a whole ticket query response: messages, HTTP status, a Data payload, a status flag and
 * validation details. The JSON constructor reads each member with the org.json opt getters, so
 * absent keys give defaults instead of exceptions. The nested "data" and "validateMessages"
 * objects are handed to their own constructors.
 */
package com.bellalio.dahuoji.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketData {

    private ArrayList<String>   messages;
    private double              httpstatus;
    private Data                data;
    private boolean             status;
    private ValidateMessages    validateMessages;
    private String              validateMessagesShowId;

    public TicketData() {
    }

    /**
     * json must not be null, because its methods are called directly without a check.
     */
    public TicketData(JSONObject json) {
        messages = new ArrayList<>();
        // "messages" may be an array or a single value, and both shapes end up in the same list.
        // When the key is missing, optString returns an empty string, so the list then holds one
        // empty entry rather than being empty.
        JSONArray arrayMessages = json.optJSONArray("messages");
        if (arrayMessages != null) {
            int messagesLength = arrayMessages.length();
            for (int i = 0; i < messagesLength; i++) {
                String tempMessages = arrayMessages.optString(i);
                if (tempMessages != null) {
                    messages.add(tempMessages);
                }
            }
        } else {
            String tempMessages = json.optString("messages");
            if (tempMessages != null) {
                messages.add(tempMessages);
            }
        }
        // optDouble gives NaN when httpstatus is absent or not numeric.
        httpstatus = json.optDouble("httpstatus");
        // A missing "data" passes null, which leaves every Data field at its default, so
        // getData().getDatas() is then null.
        data = new Data(json.optJSONObject("data"));
        status = json.optBoolean("status");
        validateMessages = new ValidateMessages(json.optJSONObject("validateMessages"));
        validateMessagesShowId = json.optString("validateMessagesShowId");
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<String> messages) {
        this.messages = messages;
    }

    public double getHttpstatus() {
        return httpstatus;
    }

    public void setHttpstatus(double httpstatus) {
        this.httpstatus = httpstatus;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public ValidateMessages getValidateMessages() {
        return validateMessages;
    }

    public void setValidateMessages(ValidateMessages validateMessages) {
        this.validateMessages = validateMessages;
    }

    public String getValidateMessagesShowId() {
        return validateMessagesShowId;
    }

    public void setValidateMessagesShowId(String validateMessagesShowId) {
        this.validateMessagesShowId = validateMessagesShowId;
    }

    @Override
    public String toString() {
        return "TicketData{" +
                "data=" + data +
                ", messages=" + messages +
                ", httpstatus=" + httpstatus +
                ", status=" + status +
                ", validateMessages=" + validateMessages +
                ", validateMessagesShowId='" + validateMessagesShowId + '\'' +
                '}';
    }
}
