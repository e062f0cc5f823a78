package com.bravano.vvportal.provider;

/**
 * Implemented by the home screens, which hand themselves to HomeDataFragment.
 */
public interface CategoryProvider {
}
