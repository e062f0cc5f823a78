/*
 * Room entity holding one promotion per app and app type. isValid decides whether the promotion
 * still applies: it checks that all three ids are present, then compares the current Unix time in
 * seconds with the start and end.
 */
package com.bravano.vvportal.promo.entity;

import androidx.room.Entity;

import com.bravano.vvportal.config.AppConfig;

import java.io.Serializable;

/**
 * The promotion a QR code carries (creator, promotion and its time window). One row per app and
 * app type; a new scan replaces it.
 */
@Entity(tableName = "promo_info", primaryKeys = {"appId", "appTypeId"})
public class PromoInfo implements Serializable {
    public int appId = 1542691681;
    public int appTypeId = AppConfig.appTypeId;

    public String cId = "";
    public String cUserId = "";
    public String dId = "";
    // Unix seconds as text, sent back to the server unchanged.
    public String startTime = "";
    public String endTime = "";

    /**
     * Valid when creator and promotion ids are set and now lies inside the time window. A time
     * that is empty or not a number leaves that end of the window open.
     */
    public boolean isValid() {
        if (isEmpty(cId) || isEmpty(cUserId) || isEmpty(dId)) return false;
        long now = System.currentTimeMillis() / 1000L;
        long start = parseSeconds(startTime, Long.MIN_VALUE);
        long end = parseSeconds(endTime, Long.MAX_VALUE);
        // Both ends are inclusive: with startTime "100" and endTime "200", a now of 200 is valid
        // and 201 is not.
        return now >= start && now <= end;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long parseSeconds(String s, long fallback) {
        try {
            // trim lets " 100 " parse. A null field throws inside this try and falls back just
            // like unparsable text.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
