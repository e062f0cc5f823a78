package com.bravano.vvportal.image;

/** Memory cache of book cover images, kept apart from the page images. */
public class BookImageLoader extends ImageCache {
}
