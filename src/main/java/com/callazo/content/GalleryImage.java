/*
 * Holds one image's URL and caption, both fixed at construction and returned unchanged by the
 * getters.
 */
package com.callazo.content;

/**
 * One image of an ImageGallery.
 */
public class GalleryImage {
    private final String url;
    private final String caption;

    public GalleryImage(String url, String caption) {
        this.url = url;
        this.caption = caption;
    }

    public String getUrl() {
        return url;
    }

    public String getCaption() {
        return caption;
    }
}
