/*
 * Builds a cover image address from a host and a file name, either taken from a shelf item or
 * given as loose values.
 */
package com.bravano.vvportal.image;

import android.text.TextUtils;

import com.bravano.vvportal.qr.ShelfItem;

public final class ImageUrlHelper {

    private ImageUrlHelper() {
    }

    public static String getCoverUrl(ShelfItem item) {
        // item must not be null; its name is passed on but never changes the result.
        return getCoverUrl(item.coverHost, item.name, item.coverFile);
    }

    /**
     * The cover's address: the file under the host, joined by exactly one "/". A file that is
     * already a full http(s) address is used as it is; without a file there is no cover and the
     * result is "". The name only labels the item and is not part of the address.
     */
    public static String getCoverUrl(String host, String name, String file) {
        if (TextUtils.isEmpty(file)) return "";
        if (file.startsWith("http://") || file.startsWith("https://") || TextUtils.isEmpty(host)) return file;
        boolean hostSlash = host.endsWith("/");
        boolean fileSlash = file.startsWith("/");
        // Example: host "h/" with file "/c.png" gives "h/c.png", and host "h" with file "c.png"
        // gives "h/c.png" as well.
        if (hostSlash && fileSlash) return host + file.substring(1);
        return hostSlash || fileSlash ? host + file : host + "/" + file;
    }
}
