package com.bravano.vvportal.image;

/** Memory cache of book page images, kept apart from the covers so one cannot evict the other. */
public class PageImageLoader extends ImageCache {
}
