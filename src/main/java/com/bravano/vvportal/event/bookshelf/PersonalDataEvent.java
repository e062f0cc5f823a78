/*
 * Bundles the flag and both lists into one event object. The constructor stores the given list
 * references as they are, so sender and receiver hold the same lists.
 */
package com.bravano.vvportal.event.bookshelf;

import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PurchaseItem;

import java.util.ArrayList;

/**
 * Messages (newest first, may be null) and purchases of the signed-in user. updateFlag is
 * echoed from the request.
 */
public class PersonalDataEvent {

    public boolean updateFlag;
    public ArrayList<MsgItem> messageList;
    public ArrayList<PurchaseItem> purchaseList;

    public PersonalDataEvent(boolean updateFlag, ArrayList<MsgItem> messageList, ArrayList<PurchaseItem> purchaseList) {
        this.updateFlag = updateFlag;
        this.messageList = messageList;
        this.purchaseList = purchaseList;
    }
}
