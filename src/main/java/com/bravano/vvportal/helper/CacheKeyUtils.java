/*
 * Turns text into lower-case hex digests through digestHex (MD5 for cache names, SHA-1 for
 * signatures) and builds the string key an image is stored under in the memory cache.
 */
package com.bravano.vvportal.helper;

import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes for cache file names, request signatures and image cache keys. */
public final class CacheKeyUtils {

    private CacheKeyUtils() {
    }

    /** Lower-case MD5 hex of the UTF-8 text (32 characters); null hashes as "null". */
    public static String hash(String text) {
        return digestHex("MD5", text);
    }

    /** Lower-case SHA-1 hex of the UTF-8 text (40 characters), sent as a request signature. */
    public static String hashSignature(String text) {
        return digestHex("SHA-1", text);
    }

    /**
     * The memory-cache key under which Volley's ImageLoader stores an image fetched at its full
     * size (no max width or height, default scale type), so the image loaders can be asked for it.
     */
    public static String buildKey(String url) {
        // The key is the address behind a fixed prefix holding width 0, height 0 and the ordinal
        // of CENTER_INSIDE; lookups match the exact string, so any change to the prefix makes
        // every stored image miss.
        return "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url;
    }

    private static String digestHex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two hex digits, high half first; the mask drops the sign
                // extension of the byte, so 0xA3 gives "a3" rather than a negative digit.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5 and SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
