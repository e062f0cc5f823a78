/*
 * Loads the two stored user sessions from the main database into the application's current-user
 * and second-user fields.
 */
package com.bravano.vvportal.database.dao.user;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.qr.UserSession;

/** Restores the users of the last run at start. */
public final class UserDataHelper {
    private static volatile UserDataHelper instance;

    private UserDataHelper() {
    }

    public static UserDataHelper getInstance() {
        if (instance == null) {
            synchronized (UserDataHelper.class) {
                if (instance == null)
                    instance = new UserDataHelper();
            }
        }
        return instance;
    }

    /**
     * Makes the stored member the current user, with the guest as second user. Without a stored
     * member nothing changes, and the caller falls back to the guest session.
     */
    public void loadUsers(DbConnection connection) {
        UserSession[] sessions = UserSessionDao.getInstance().loadSessions(connection);
        // Only sessions[0] decides: when it is set, userInfoSecond is replaced too, even with null
        // when sessions[1] is null. The array needs at least two entries, or indexing [1] throws.
        if (sessions[0] != null) {
            VVPApplication.instance.userInfo = sessions[0];
            VVPApplication.instance.userInfoSecond = sessions[1];
        }
    }
}
