/*
 * Parses a dotted version into an int array once, then compares two versions part by part in a
 * single method.
 */
package com.bravano.vvportal.qr;

/**
 * A dotted version number such as "2.19.0", compared part by part as numbers. Missing parts count
 * as 0 ("2.19" equals "2.19.0"); a part's leading digits are its value, so "3-beta" reads as 3, and
 * a part without digits, a null or an empty text reads as 0.
 */
public class AppVersion {
    private final int[] parts;

    public AppVersion(String version) {
        // split drops trailing empty texts, so "2.19." has two parts, while "" yields one empty
        // part that reads as 0.
        String[] texts = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = leadingNumber(texts[i]);
        }
    }

    private static int leadingNumber(String text) {
        int value = 0;
        for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++) {
            value = value * 10 + (text.charAt(i) - '0');
        }
        return value;
    }

    public boolean isOlderThan(AppVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            // The first differing part decides: "2.9" against "2.10" compares 9 with 10, so it is
            // older.
            if (a != b) return a < b;
        }
        // Equal versions, such as "2.19" and "2.19.0", are not older.
        return false;
    }
}
