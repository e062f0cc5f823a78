/*
 * Answers mode questions by comparing appInfo.appMode on the application instance against fixed
 * values. A few methods test a passed role or code instead. Methods that read appInfo need it set
 * before they are called, or they throw.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.VVPApplication;

public class AppModeChecker {

    public static boolean isMode5() {
        return VVPApplication.instance.appInfo.appMode == 5;
    }

    /**
     * Unlike most checks here, this tests the passed role, not appInfo.appMode; resolveRole relies
     * on it.
     */
    public static boolean isMode3(int role) {
        return role == 3;
    }

    public static boolean isMode9() {
        return VVPApplication.instance.appInfo.appMode == 9;
    }

    public static boolean isDefaultCode(int code) {
        return code == 1542691681;
    }

    public static boolean isMode4() {
        return VVPApplication.instance.appInfo.appMode == 4;
    }

    public static boolean isMode2() {
        return VVPApplication.instance.appInfo.appMode == 2;
    }

    public static boolean isMode1() {
        return VVPApplication.instance.appInfo.appMode == 1;
    }

    public static boolean isMode1Or4() {
        int mode = VVPApplication.instance.appInfo.appMode;
        return mode == 1 || mode == 4;
    }

    public static boolean isBookStoreMode() {
        return isMode1Or4();
    }

    public static boolean isMicroLibMode() {
        return isMode9();
    }

    public static boolean isMode3Or5() {
        int mode = VVPApplication.instance.appInfo.appMode;
        return mode == 3 || mode == 5;
    }
}
