/*
 * Stores the theme's background color and login cover URL and mirrors them into
 * VVPApplication.instance.themeColors: saveTheme writes and pushes, and notifyThemeChanged reloads
 * from storage and pushes. migratePageNames moves any page_name entries held in this store into
 * the database through PageNameDao, removing each key once it is handled.
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.page.PageNameDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;

import java.util.Map;

public final class ThemePrefs {

    private static SharedPreferences preferences =
        VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.theme",
            Context.MODE_PRIVATE);

    private static int getBgColor() {
        // Falls back to the bg_main color resource when no color is stored.
        return preferences.getInt("bg_color", VVPApplication.instance.getResources().getColor(R.color.bg_main));
    }

    private static void setBgColor(int bgColor) {
        preferences.edit()
            .putInt("bg_color", bgColor).apply();
    }

    public static void saveTheme(int backgroundColor, String loginCoverUrl) {
        setBgColor(backgroundColor);
        setLoginCoverUrl(loginCoverUrl);
        VVPApplication.instance.themeColors.setTheme(backgroundColor, loginCoverUrl);
    }

    private static void setLoginCoverUrl(String loginCoverUrl) {
        preferences.edit().putString("login_cover_url", loginCoverUrl).apply();
    }

    private static String getLoginCoverUrl() {
        return preferences.getString("login_cover_url", "");
    }

    public static void notifyThemeChanged() {
        int bgColor = getBgColor();
        // An unset cover URL reaches themeColors as an empty string.
        String loginCoverUrl = getLoginCoverUrl();

        VVPApplication.instance.themeColors.setTheme(bgColor, loginCoverUrl);
    }

    public static void migratePageNames(DbConnection dbConnection, int pType) {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // The app id is the key's suffix: for example, "page_name42" gives 42. A suffix that
            // is not an integer throws NumberFormatException out of the loop, leaving the
            // remaining keys in place.
            if (key.startsWith("page_name")) {
                String value = entry.getValue().toString();
                int appId = Integer.parseInt(key.substring("page_name".length()));
                PageNameDao.savePageName(dbConnection, appId, pType, value);
                // Removing the key after it is saved means a later call skips entries already
                // moved.
                preferences.edit().remove(key).apply();
            }
        }
    }
}
