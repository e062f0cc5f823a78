package com.bravano.vvportal;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's fragments.
 */
public class VvpBaseFragment extends Fragment {
}
