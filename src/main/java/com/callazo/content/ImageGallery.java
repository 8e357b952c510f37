package com.callazo.content;

import java.util.List;

/**
 * A gallery of images with a headline and an abstract, as GalleryViewActivity shows it.
 */
public class ImageGallery {
    private final String headline;
    private final String abstrct;
    private final List<GalleryImage> images;

    public ImageGallery(String headline, String abstrct, List<GalleryImage> images) {
        this.headline = headline;
        this.abstrct = abstrct;
        this.images = images;
    }

    public List<GalleryImage> getImages() {
        return images;
    }

    public String getHeadline() {
        return headline;
    }

    public String getAbstract() {
        return abstrct;
    }
}
