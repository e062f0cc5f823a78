/*
 * Serializable holder of profile fields. getBabyRareDisease holds its only logic, which maps a
 * null disease text to an empty string.
 */
package com.bravano.vvportal.baby.info;

import java.io.Serializable;

/**
 * The signed-in user's pregnancy and baby data. Dates are in milliseconds.
 */
public class BabyProfile implements Serializable {

    public int userId;
    public int userStage;
    public long userDueDate;
    public int gestationalWeeks;
    public int babySex;
    public long babyBirthday;
    public String babyName;
    public int babyBloodType;
    public String babyRareDisease;

    /**
     * Never null, so the request always carries the key.
     */
    public String getBabyRareDisease() {
        return babyRareDisease == null ? "" : babyRareDisease;
    }
}
