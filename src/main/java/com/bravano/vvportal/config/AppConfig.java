/*
 * Holds compile-time constants only; the private constructor keeps the class from being
 * instantiated.
 */
package com.bravano.vvportal.config;

/** Build-time settings of this app. */
public final class AppConfig {
    /** Type id of this app build; the promotion caches are stored under it. */
    public static final int appTypeId = 1;

    private AppConfig() {
    }
}
