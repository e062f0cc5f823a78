/*
 * Encodes a QR code and decodes it with ZXing to check the round trip. A scanned promotion code is
 * parsed into a QrResult, and its promotion values are written on a background thread. After a
 * restart the app reloads them, and they show up in the X-DT request header.
 */
package com.bravano.vvportal.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.network.RequestParams;
import com.bravano.vvportal.qr.QrResult;
import com.bravano.vvportal.qr.UserSession;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

/**
 * QR codes encode to a bitmap that reads back; a scanned code fills a QrResult, and its
 * promotion is cached, loaded at the next start and sent with the requests.
 */
public class QrCodeHelperTest extends AppTest {
    /**
     * The fields are separated by '?'; the later assertions check itemid, itemtype, code, qr_code,
     * c_u_id, d_id, distributor_id and promotion_id.
     */
    private static final String CODE = "vvp://qr?itemid=5?itemtype=3?code=ab?qr_code=9?c_id=1?c_u_id=77?d_id=3"
            + "?start_time=0?end_time=4102444800?distributor_id=8?promotion_id=6";

    @Test
    public void encodedCodeReadsBack() throws Exception {
        Bitmap bitmap = QrCodeHelper.encodeQrCode(CODE, null);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Robolectric bitmaps hold the real pixels, so they can be passed to ZXing as ARGB
        // luminance data.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells ZXing the image holds only the code, with no margin search or
        // rotation.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(CODE, text);
    }

    @Test
    public void scannedPromotionIsCachedAndSentAfterARestart() throws Exception {
        assertTrue(QrCodeHelper.isQrCode(CODE));
        // Text that is not a code parses to null.
        assertNull(QrCodeHelper.parseQrContent("no code", 2, true));
        // A scan is handled off the main thread, where the promotion database may be written.
        QrResult result = app.cachedExecutor.submit(() -> QrCodeHelper.parseQrContent(CODE, 2, true)).get();
        assertEquals(5, result.itemId);
        // itemtype=3 gives itemKind 3, while itemType is set to 1.
        assertEquals(1, result.itemType);
        assertEquals(3, result.itemKind);
        assertEquals("ab", result.code);
        assertEquals("9", result.qrCode);
        assertTrue(result.isLoginRequired());

        restartApp();
        // After the restart the default book set and promotion state are loaded asynchronously,
        // hence the await.
        await("the cached promotion", () -> app.defaultBookSet != null && app.promoState != null);
        assertEquals("77", app.defaultBookSet.cUserId);
        assertEquals("3", app.defaultBookSet.dId);
        // The request parameters are built only once a user is set, so a session is filled in
        // first.
        app.userInfo = new UserSession(12, 2, 0, 0, 0, "u12", "t", "n", "", "", "", "", 0, 0, 0, 0, "");
        // The X-DT header carries a JSON object that holds the promotion ids.
        JSONObject body = new JSONObject(RequestParams.buildBookParams(5).get("X-DT"));
        assertEquals("8", body.getString("distributor_id"));
        assertEquals("6", body.getString("promotion_id"));
    }
}
