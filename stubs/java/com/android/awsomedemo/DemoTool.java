// Stand-in for the maker's native helper library (signing, body cipher, version and start-time
// hooks). Written from the app's callers only; the backend stand-in shares its secrets and cipher.
package com.android.awsomedemo;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DemoTool {
    private static final String SOURCE_VERSION = "2.27.0";
    private static final String APP_SECRET = "vvp-app-secret-7f3c9a";
    private static final String SIGN_SECRET = "vvp-sign-secret-2b81e4";
    private static final SecureRandom RANDOM = new SecureRandom();

    private DemoTool() {
    }

    /** MD5 hex of the parts joined with no separator; a null part counts as "null". */
    public static String socialESona(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app's source version, x.y.z. */
    public static String socialETeemo() {
        return SOURCE_VERSION;
    }

    public static String socialEQuinn() {
        return APP_SECRET;
    }

    public static String socialEVayne() {
        return SIGN_SECRET;
    }

    /** The app's identity for signing: MD5 hex of its package name. */
    public static String socialECassiopeia(Context context) {
        return md5Hex(context.getPackageName().getBytes(StandardCharsets.UTF_8));
    }

    // Secret version/type pair of the plain path: no signature, body sent as it is.
    public static String socialESivir() {
        return "0";
    }

    public static String socialELux() {
        return "0";
    }

    // Secret version/type pair of the signed path: signed headers, body enciphered.
    public static String socialEMissFortune() {
        return "1";
    }

    public static String socialEAshe() {
        return "1";
    }

    /**
     * AES-128-CBC with PKCS#5 padding. The AES key is the MD5 digest of key; the result is Base64
     * (no wrap) of a random 16-byte IV followed by the cipher text of json in UTF-8.
     */
    public static String socialECaitlyn(String key, String json) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Market data packed at the end of the installed package file: a UTF-8 string followed by its
     * byte length as two little-endian bytes. [0] the market id, [1] the packed channel; both are
     * empty where nothing is packed.
     */
    public static String[] getMarketData(int marketId, Context context) {
        try (RandomAccessFile file = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            file.seek(file.length() - 2);
            byte[] data = new byte[file.read() | file.read() << 8];
            file.seek(file.length() - 2 - data.length);
            file.readFully(data);
            if (data.length > 0) return new String[]{String.valueOf(marketId), new String(data, StandardCharsets.UTF_8)};
        } catch (IOException | RuntimeException e) {
            // No package file, or one too short to hold the data: nothing is packed.
        }
        return new String[]{"", ""};
    }

    // Start-time hooks of the native library; nothing to do here.
    public static void socialEJanna(Context context) {
    }

    public static void socialEKatarina(Runtime runtime) {
    }

    public static void socialEAkali(Context context) {
    }

    public static void socialEAnnie(Context context) {
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data)) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
