/*
 * Builds one page of a gallery pager from arguments set by newInstance. The image URL is loaded
 * with Picasso, the position shows as "n of count", and headline, abstract and caption views are
 * hidden when absent. The arrow hints are hidden on the first and last page. The text group fades
 * out through a shared AlphaAnimation after a delay. Tapping the image either restarts the fade or
 * hides the text at once, and onResume restarts it.
 */
package com.callazo.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.squareup.picasso.Picasso;

/**
 * Displays one image of a gallery, with optional headline, abstract and caption
 * text that fades out after a delay.
 */
public class GalleryFragment extends CJFragment {

    @SuppressWarnings("unused")
    private static final String TAG = GalleryFragment.class.getSimpleName();

    // the fragment argument keys
    private static final String ARG_URL = "url";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_HEADLINE = "headline";
    private static final String ARG_ABSTRACT = "abstract";
    private static final String ARG_COUNT = "count";

    private static final String ARG_ORDINAL = "ordinal";
    /**
     * Times in milliseconds: the fade waits 5 s, then runs 2 s, so text is gone about 7 s after
     * the animation starts.
     */
    private static final long ANIM_DURATION = 2000;
    private static final long ANIM_DELAY = 5000;

    /**
     * Context kept from onAttach and used as the Picasso context when loading the image.
     */
    private Context activity;
    private String url;
    private String caption;
    private String headline;
    private String abstrct;
    private int count;
    private int ordinal;
    ImageView imageView;

    TextView headlineView;
    TextView position;
    TextView captionView;
    TextView abstractView;
    ViewGroup textGroup;
    private AlphaAnimation animation;

    /**
     * The short form leaves headline and abstract unset, so their views are hidden.
     */
    public static GalleryFragment newInstance(String url, String caption, int count, int ordinal) {

        return newInstance(url, caption, null, null, count, ordinal);
    }

    public static GalleryFragment newInstance(String url, String caption, String headline, String abstrct, int count, int ordinal) {

        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        // Null strings are not stored, so getString returns null later and onCreateView hides the
        // matching view.
        if (caption != null) {
            args.putString(ARG_CAPTION, caption);
        }
        if (headline != null) {
            args.putString(ARG_HEADLINE, headline);
        }
        if (abstrct != null) {
            args.putString(ARG_ABSTRACT, abstrct);
        }
        args.putInt(ARG_COUNT, count);
        args.putInt(ARG_ORDINAL, ordinal);
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.gallery, container, false);
        final Bundle args = getArguments();
        url = args.getString(ARG_URL);
        headline = args.getString(ARG_HEADLINE);
        abstrct = args.getString(ARG_ABSTRACT);
        caption = args.getString(ARG_CAPTION);
        count = args.getInt(ARG_COUNT);
        // The ordinal is passed zero-based and shown one-based: index 0 of 5 shows "1 of 5" with
        // no left arrow, and index 4 shows "5 of 5" with no right arrow.
        ordinal = args.getInt(ARG_ORDINAL) + 1;

        imageView = (ImageView) rootView.findViewById(R.id.galleryimage);
        final View leftArrow = rootView.findViewById(R.id.left_arrow);
        final View rightArrow = rootView.findViewById(R.id.right_arrow);
        leftArrow.setVisibility(ordinal == 1 ? View.GONE : View.VISIBLE);
        rightArrow.setVisibility(ordinal == count ? View.GONE : View.VISIBLE);
        headlineView = (TextView) rootView.findViewById(R.id.headline);
        captionView = (TextView) rootView.findViewById(R.id.caption);
        position = (TextView) rootView.findViewById(R.id.position);
        abstractView = (TextView) rootView.findViewById(R.id.abstrct);

        if (headline == null) {
            headlineView.setVisibility(View.GONE);
        } else {
            headlineView.setText(headline);
        }

        if (abstrct == null) {
            abstractView.setVisibility(View.GONE);
        } else {
            abstractView.setText(abstrct);
        }
        if (caption == null) {
            captionView.setVisibility(View.GONE);
        } else {
            captionView.setText(caption);
        }
        position.setText(ordinal + " of " + count);
        Picasso.with(activity).load(url).into(imageView);

        animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setStartOffset(ANIM_DELAY);
        animation.setDuration(ANIM_DURATION);
        textGroup = (ViewGroup) rootView.findViewById(R.id.fading_text);
        textGroup.setAnimation(animation);
        // Fill-after keeps the text invisible once the fade ends instead of snapping back to full
        // alpha.
        animation.setFillAfter(true);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the animation has begun or ended, a tap brings the text back and restarts
                // the countdown; before that, a tap cancels it and hides the text immediately.
                if (animation.hasStarted() || animation.hasEnded()) {
                    restartAnimation();

                } else {
                    animation.cancel();
                    textGroup.setAlpha(0);
                }
            }
        });

        animation.start();
        return rootView;
    }

    /**
     * Cancel and reset clear the animation's state, and clearAnimation detaches it. Alpha is set
     * back to 1 to undo a tap's setAlpha(0). The animation is then reattached and started again
     * from its full delay.
     */
    void restartAnimation() {
        animation.cancel();
        animation.reset();
        textGroup.clearAnimation();
        textGroup.setAlpha(1);

        textGroup.setAnimation(animation);
        animation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the page resumes, the text is shown again and the fade countdown restarts.
        restartAnimation();
    }

}
