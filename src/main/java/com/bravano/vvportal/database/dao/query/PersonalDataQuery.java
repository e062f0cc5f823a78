/*
 * Gathers a user's message list and the purchase list into one Pair by delegating to
 * BookStoreQuery.getMessageList and SearchQuery.getPurchaseList.
 */
package com.bravano.vvportal.database.dao.query;

import androidx.core.util.Pair;

import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PurchaseItem;

import java.util.ArrayList;

public final class PersonalDataQuery {
    private static volatile PersonalDataQuery instance;

    private PersonalDataQuery() {
    }

    public static PersonalDataQuery getInstance() {
        if (instance == null) {
            synchronized (PersonalDataQuery.class) {
                if (instance == null)
                    instance = new PersonalDataQuery();
            }
        }
        return instance;
    }

    /**
     * The user's messages (first) and the current user's purchases (second).
     */
    public Pair<ArrayList<MsgItem>, ArrayList<PurchaseItem>> getPersonalData(DbConnection db, ResourceDatabaseConnection resDb, int userId) {
        // Messages follow the userId given, while purchases follow the signed-in user from
        // VVPApplication. With no signed-in user the second list is empty; userType is passed as
        // 0.
        return new Pair<>(BookStoreQuery.getInstance().getMessageList(db, resDb, userId, 0),
                SearchQuery.getInstance().getPurchaseList(db, resDb));
    }
}
