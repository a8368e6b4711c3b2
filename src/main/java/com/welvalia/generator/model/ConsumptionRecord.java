/*
 * Immutable value holder for one order: the constructor sets all seven fields, and each getter
 * returns one of them unchanged, with no parsing or checks.
 */
package com.welvalia.generator.model;

/**
 * 消费记录实体类: one paid order from /api/v1/payments/my, as the records screen shows it.
 */
public class ConsumptionRecord {

    private final String orderNo;
    private final String productName;
    /**
     * Amount is a plain double; this class does no rounding or currency formatting.
     */
    private final double amount;
    /**
     * The purchase and validity times stay unparsed strings, so their format is whatever the
     * caller passes in.
     */
    private final String purchaseTime;
    private final String validityStart;
    private final String validityEnd;
    /**
     * Status is a free string, and no set of allowed values is checked here.
     */
    private final String status;

    public ConsumptionRecord(String orderNo, String productName, double amount, String purchaseTime,
                             String validityStart, String validityEnd, String status) {
        this.orderNo = orderNo;
        this.productName = productName;
        this.amount = amount;
        this.purchaseTime = purchaseTime;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
        this.status = status;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getProductName() {
        return productName;
    }

    public double getAmount() {
        return amount;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getValidityStart() {
        return validityStart;
    }

    public String getValidityEnd() {
        return validityEnd;
    }

    public String getStatus() {
        return status;
    }
}
