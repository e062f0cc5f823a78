package com.bravano.vvportal.provider;

import com.bravano.vvportal.fragment.home.HomeDataFragment;

/**
 * Implemented by the home screens, which hand themselves to HomeProviderFragment.
 */
public interface DataProvider {
    /** The retained data fragment that the screen's pages ask for their data. */
    HomeDataFragment getHomeDataFragment();
}
