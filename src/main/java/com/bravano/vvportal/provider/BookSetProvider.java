package com.bravano.vvportal.provider;

import com.bravano.vvportal.qr.BookSetItem;

/**
 * Implemented by the home screens, which hand themselves to HomeDataFragment.
 */
public interface BookSetProvider {
    /** Opens the set's series, as a click on the set in the store does. */
    void openBookSet(BookSetItem bookSetItem);
}
