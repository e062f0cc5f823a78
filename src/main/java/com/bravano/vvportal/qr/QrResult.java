/*
 * Carries the outcome of a QR scan as public mutable fields and maps its error code to a string
 * resource. The constructor sets the scan type and login flag and allocates the promo objects;
 * every other field starts at its declared default, with -1 or an empty string for most ids and
 * identifiers. Because the class is Serializable, serializing an instance also needs OrderInfo,
 * PromoInfo and PromoState to be serializable.
 */
package com.bravano.vvportal.qr;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.promo.entity.PromoInfo;
import com.bravano.vvportal.promo.entity.PromoState;

import java.io.Serializable;

public class QrResult implements Serializable {

    public int scanType;
    public int loginFlag;
    public boolean isValid;
    public boolean isFree;
    public boolean needAuth;
    public int errorCode;
    public String message;
    public int itemType = -1;
    public int itemId = -1;
    public int subType;
    public String itemIdentifier = "";

    public int companyId = -1;
    public String companyIdentifier = "";
    public int openType = -1;
    public String extraIdentifier = "";
    public int extraId = -1;

    public int count;
    public boolean isPreview;

    public int type = -1;
    public int itemKind = -1;
    public int lessonId = -1;
    public int status;
    public int messageCode;
    public String code = "";
    public String qrCode = "";
    public boolean shouldCheck;

    public OrderInfo orderInfo;
    public PromoInfo promoInfo;
    public PromoState promoState;

    public QrResult(int scanType, boolean isLoginRequired) {
        this.scanType = scanType;
        // Both promo objects are created up front, so callers can read them without a null check;
        // orderInfo is not, and stays null until set.
        promoInfo = new PromoInfo();
        promoState = new PromoState();
        this.loginFlag = (isLoginRequired) ? 1 : 0;
    }

    /**
     * Unlisted codes, including the default 0, fall through to the 90001 message: errorCode 90006
     * returns qr_err_code_90006, while 12345 or 0 returns qr_err_code_90001.
     */
    public int getErrorMessageRes() {
        int msg;
        switch (errorCode) {
            case 90004:
                msg = R.string.qr_err_code_90004;
                break;
            case 90005:
                msg = R.string.qr_err_code_90005;
                break;
            case 90003:
                msg = R.string.qr_err_code_90003;
                break;
            case 90002:
                msg = R.string.qr_err_code_90002;
                break;
            case 90006:
                msg = R.string.qr_err_code_90006;
                break;
            case 90007:
                msg = R.string.qr_err_code_90007;
                break;
            default:
                msg = R.string.qr_err_code_90001;
                break;
        }
        return msg;
    }

    /**
     * loginFlag is public, so any value other than 0 or 1 makes both this and isLoginNotRequired
     * return false.
     */
    public boolean isLoginRequired() {
        return loginFlag == 1;
    }

    public boolean isLoginNotRequired() {
        return loginFlag == 0;
    }

    @Override
    public String toString() {
        // Lists only the item and company fields, not the error, login or promo state.
        return "QRResult{" +
                "itemId=" + itemId +
                ", itemType=" + itemType +
                ", itemIdentifier='" + itemIdentifier + '\'' +
                ", companyId=" + companyId +
                ", companyIdentifier='" + companyIdentifier + '\'' +
                ", openType=" + openType +
                '}';
    }
}
