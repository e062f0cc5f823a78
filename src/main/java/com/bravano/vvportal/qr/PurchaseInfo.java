/*
 * Serializable body sent for a purchase or an order-number request, holding the user, company,
 * item and period ids, session values, copies of the promotion fields and the order number. Every
 * text field starts as an empty string rather than null.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * Body of a purchase or order-number request. The promotion fields copy PromoInfo (cId, dId,
 * startTime, endTime) and PromoState (distributorId, promotionId).
 */
public class PurchaseInfo implements Serializable {

    public int userId;
    public int companyId;
    public int itemType;
    public int itemId;
    public int itemPeriodId;
    public String token = "";
    public String appId = "";
    public String cId = "";
    public String dId = "";
    public String startTime = "";
    public String endTime = "";
    public String distributorId = "";
    public String promotionId = "";
    /**
     * The lessons bought when only a part is bought.
     */
    public String lessonId = "";
    public boolean isWhole;
    public int partWholeStatus;
    public String orderNo = "";
}
