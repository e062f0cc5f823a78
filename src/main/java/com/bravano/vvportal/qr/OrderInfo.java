/*
 * Serializable order whose only state is its pay status.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * Order of a purchased item or period goods. Travels in intents and inside QrResult.
 */
public class OrderInfo implements Serializable {

    /**
     * 1 once the order is paid; any other value means unpaid.
     */
    public int payStatus;

    /**
     * A new order's default status of 0 reads as unpaid.
     */
    public boolean isPaid() {
        return payStatus == 1;
    }
}
