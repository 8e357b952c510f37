/*
 * Fills the gallery screen with three images taken from the site named by the example.images.url
 * system property, or from a fixed default address when it is unset, and then points the view
 * pager at them.
 */
package com.callazo.example;

import com.callazo.content.GalleryImage;
import com.callazo.content.ImageGallery;
import com.callazo.view.GalleryViewActivity;

import java.util.Arrays;

/**
 * The example's image gallery: three pictures from the site the system property
 * example.images.url names.
 */
public class ExampleGallery extends GalleryViewActivity {
    @Override
    protected void loadList() {
        String site = System.getProperty("example.images.url", "https://images.example/");
        gallery = new ImageGallery("The panel", "Where the monitor sits", Arrays.asList(
                new GalleryImage(site + "panel.png", "The panel"),
                new GalleryImage(site + "probe.png", "A probe"),
                new GalleryImage(site + "adapter.png", "The adapter")));
        adapter = new GalleryImageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The adapter has to be set before setCurrentItem, which moves the pager to the page index
        // held in position.
        viewPager.setCurrentItem(position);
    }
}
