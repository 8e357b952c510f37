/*
 * An abstract activity that pages full screen through gallery images with a ViewPager. Subclasses
 * implement loadList to fetch the gallery named by galleryId. onResume reads the gallery id and
 * position from the inherited bundle field. It only moves the pager when that gallery is already
 * loaded, and otherwise stores the id and calls loadList. onSaveInstanceState writes the same two
 * keys, and the nav methods step the pager with bounds checks. The inner adapter builds a
 * GalleryFragment for each image.
 */
package com.callazo.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.callazo.Utilities.R;
import com.callazo.content.GalleryImage;
import com.callazo.content.ImageGallery;

/**
 * An activity that pages full screen through the images of a gallery.
 */
abstract public class GalleryViewActivity extends CJActivity {

    public static final String TAG = GalleryViewActivity.class.getSimpleName();
    protected static final String ARG_GALLERY = "article";
    protected static final String ARG_POSITION = "position";
    protected int position;
    protected String galleryId;
    protected ViewPager viewPager;
    protected GalleryImageAdapter adapter;
    protected ImageGallery gallery;

    protected abstract void loadList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sectionpager);
        setFullScreen(true);
        viewPager = (ViewPager) findViewById(R.id.indexpage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION, viewPager.getCurrentItem());
        outState.putString(ARG_GALLERY, galleryId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bundle is consumed once and then cleared, so later resumes do not reload or
        // reposition.
        if (bundle != null) {
            String id = bundle.getString(ARG_GALLERY);
            position = bundle.getInt(ARG_POSITION);
            bundle = null;
            // When the loaded gallery has the same id, only the page changes; otherwise the new id
            // is stored and loading is left to the subclass.
            if (gallery != null && galleryId.equals(id)) {
                viewPager.setCurrentItem(position);
            } else {
                galleryId = id;
                loadList();
            }
        }
    }

    /* ******************************************************************************
     *   Switch to the next image in the gallery if there is one.
     * ******************************************************************************/
    public void navRight(@SuppressWarnings("unused") View v) {
        // Stops at the last page: with 3 images and item 2 showing, nothing happens.
        if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    /* ******************************************************************************
     *   Switch to the previous image in the gallery if it isn't the first.
     * ******************************************************************************/
    public void navLeft(@SuppressWarnings("unused") View v) {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

    protected class GalleryImageAdapter extends RegisteredFragmentAdapter<GalleryFragment> {

        public GalleryImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            GalleryFragment rval = null;
            // Returns null when no gallery is loaded or the index is past the image list.
            if (gallery != null && index < gallery.getImages().size()) {
                GalleryImage pgi = gallery.getImages().get(index);
                // Only the first page carries the gallery's headline and abstract; later pages get
                // only their caption.
                rval = index == 0 ? GalleryFragment.newInstance(pgi.getUrl(), pgi.getCaption(), gallery.getHeadline(), gallery.getAbstract(), getCount(), index) :
                        GalleryFragment.newInstance(pgi.getUrl(), pgi.getCaption(), getCount(), index);
            }
            return rval;
        }

        @Override
        public int getCount() {
            // Zero pages until a gallery is loaded.
            return gallery == null ? 0 : gallery.getImages().size();
        }
    }
}
