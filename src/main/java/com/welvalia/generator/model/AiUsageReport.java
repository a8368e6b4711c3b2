/*
 * Immutable usage report: the constructor sets all five fields once, and toJson turns them into a
 * flat Gson JSON object for the request body.
 */
package com.welvalia.generator.model;

import com.google.gson.JsonObject;

/**
 * Body of POST /api/v1/ai/report: the words one generation produced, for the server's quota.
 */
public class AiUsageReport {
    private final long userId;
    private final String accountName;
    private final int wordCount;
    private final String contentHash;
    private final String requestId;

    public AiUsageReport(long userId, String accountName, int wordCount, String contentHash, String requestId) {
        this.userId = userId;
        this.accountName = accountName;
        this.wordCount = wordCount;
        this.contentHash = contentHash;
        this.requestId = requestId;
    }

    /**
     * Keys match the field names except accountName, which is sent as "account"; userId and
     * wordCount go out as JSON numbers.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("userId", userId);
        json.addProperty("account", accountName);
        json.addProperty("wordCount", wordCount);
        json.addProperty("contentHash", contentHash);
        json.addProperty("requestId", requestId);
        return json.toString();
    }
}
