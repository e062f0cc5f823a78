/*
 * Carries two flags, enabled and showHint; the one-argument constructor leaves showHint false.
 */
package com.bravano.vvportal.baby.options;

public class BabyOptions {

    public boolean enabled;
    public boolean showHint;

    public BabyOptions(boolean enabled) {
        this.enabled = enabled;
    }

    public BabyOptions(boolean enabled, boolean showHint) {
        this.enabled = enabled;
        this.showHint = showHint;
    }
}
