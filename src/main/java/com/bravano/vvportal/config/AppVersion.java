/*
 * A compile-time String constant, so the Java compiler inlines versionName into every class that
 * reads it.
 */
package com.bravano.vvportal.config;

/** The version name this build was made with; matches android:versionName in the manifest. */
public final class AppVersion {
    public static final String versionName = "2.27.0";

    private AppVersion() {
    }
}
