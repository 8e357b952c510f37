/*
 * Fragment base class that keeps its own text scale per fragment subclass and per orientation,
 * saving each change to preferences. It reloads the scale on attach and on configuration change,
 * and it tracks a selected flag that the host can drive through onSelected, onReselected and
 * onDeselected. Keyboard hiding is forwarded to the host when that host is a CJActivity.
 */
package com.callazo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callazo.appframework.CJApp;

public class CJFragment extends Fragment {
    /**
     * Non-null only when the fragment is attached to a CJActivity.
     */
    protected CJActivity activity;
    protected boolean selected;
    private String textScalePrefPortrait = getClass().getSimpleName()+"_text_scale_portrait";
    private String textScalePrefLandscape = getClass().getSimpleName()+"_text_scale_landscape";
    private String textScalePref = textScalePrefPortrait;
    private static final float TEXT_INCREMENT = (float) 1.1;
    private static final float TEXT_MAX_SCALE = (float) 4;
    private static final float DEFAULT_SCALE = (float) 1;

    protected float textScale = 1;
    protected Bundle bundle = null;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public float getTextScale() {
        return textScale;
    }

    public void onTextScaleChanged() {
       CJApp.getResourceUtil().putPref(textScalePref, textScale);
    }

    /**
     * Unlike the activity version, this saves only when the scale actually changed; from 1, step
     * 15 reaches about 4.18 and returns false.
     */
    public boolean textZoomIn() {
        if (textScale<TEXT_MAX_SCALE) {

            textScale *= TEXT_INCREMENT;
            onTextScaleChanged();
         }
        return (textScale<TEXT_MAX_SCALE);
    }

    public void textZoomReset() {
        textScale = 1;
        onTextScaleChanged();
    }

    public boolean onBackPressed()
    {
        return false;
    }

    public void onReselected() {
        selected=true;
    }

    public void onSelected() {
        selected=true;
    }

    public void onDeselected()
    {
        selected=false;
    }

    public void hideKeyboard() {
        if (activity!=null)
            activity.hideKeyboard();
    }

    public void onShown() {}

    public void onHidden() {}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Hosts that are not CJActivity leave activity null, so hideKeyboard does nothing for
        // them.
        if (context instanceof CJActivity)
            activity=(CJActivity) context;

        updateTextPref();

        // The scale is saved again even when updateTextPref already saved it.
        onTextScaleChanged();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTextPref();

        onTextScaleChanged();
    }

    public boolean textZoomOut() {
        // Saves only when shrinking; from 1, step 15 gives about 0.239 and returns false.
        if (textScale>0.25) {
            textScale /= TEXT_INCREMENT;
            onTextScaleChanged();
        }
        return (textScale>0.25);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A freshly created view starts unselected, and bundle holds the saved state or null.
        selected=false;
        bundle = savedInstanceState;

        View v=super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    protected void updateTextPref() {
        updateTextPref(DEFAULT_SCALE);
    }

    /**
     * Subclasses can pass their own default for a key that is not yet stored; the value is saved
     * only when it differs from the current scale.
     */
    protected void updateTextPref(float defaultScale) {
        if (CJApp.getResourceUtil().getRes().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            textScalePref = textScalePrefLandscape;
        else
            textScalePref = textScalePrefPortrait;

        float scale = CJApp.getResourceUtil().getFloatPref(textScalePref, defaultScale);

        if (textScale != scale) {
            textScale = scale;
            onTextScaleChanged();
        }
    }
}
