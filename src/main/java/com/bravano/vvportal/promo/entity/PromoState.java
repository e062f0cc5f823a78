/*
 * Room entity whose two-column key lets each app and app type hold at most one promotion row.
 */
package com.bravano.vvportal.promo.entity;

import androidx.room.Entity;

import com.bravano.vvportal.config.AppConfig;

import java.io.Serializable;

/**
 * The distributor and promotion a QR code names. One row per app and app type; a new scan
 * replaces it.
 */
@Entity(tableName = "promo_state", primaryKeys = {"appId", "appTypeId"})
public class PromoState implements Serializable {
    public int appId = 1542691681;
    public int appTypeId = AppConfig.appTypeId;

    public String distributorId = "";
    public String promotionId = "";

    // Both ids must be non-null and non-empty, so a fresh instance with its empty defaults is not
    // valid.
    public boolean isValid() {
        return distributorId != null && !distributorId.isEmpty()
                && promotionId != null && !promotionId.isEmpty();
    }
}
