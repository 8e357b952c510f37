/*
 * A DialogPreference that edits a float through one UnitView built from the preference's own XML
 * attributes, so the category, decimal places and other UnitView attributes apply to it. The value
 * is persisted as a float: onSetInitialValue loads it into the view, each dialog binding moves
 * that same view into the dialog's container, and closing either persists the edited value or
 * resets the view to the stored one. The summary is the view's formatted text with its unit, and
 * the value goes into a SavedState only when the preference is not persistent.
 */
package com.callazo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.callazo.Utilities.R;

public class UnitViewPreference extends DialogPreference {
    /**
     * Lives as long as the preference and is reattached to each new dialog; it also holds the
     * current value between openings.
     */
    UnitView unitView;

    public UnitViewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Gets the preference's attribute set, so UnitView attributes declared on the preference
        // configure this view.
        unitView = new UnitView(context, attrs);
        unitView.setId(R.id.unitview);
        setDialogLayoutResource(R.layout.unitview_preference);
        setDialogIcon(null);
    }

    public UnitViewPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a confirmed dialog whose value the change listener accepts writes it to storage and
        // refreshes the summary; otherwise the shared view goes back to the stored value.
        if (positiveResult && callChangeListener(unitView.getValue())) {
            persistFloat(unitView.getValue());
            notifyChanged();
        } else {
            unitView.setValue(getPersistedFloat(0.0f));
        }
    }

    /**
     * Writes to storage directly, without the change listener that a confirmed dialog consults.
     */
    public void setValue(float value) {
        unitView.setValue(value);
        persistFloat(value);
    }

    public float getValue() {
        return unitView.getValue();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        float value;
        // When restoring, a preference that doesn't persist starts at 0, otherwise the stored
        // float is used; a supplied default is written to storage at once.
        if (restorePersistedValue) {
            if (shouldPersist()) {
                value = getPersistedFloat(0.0f);
            } else {
                value = 0.0f;
            }
        } else {
            value = (Float) defaultValue;
            persistFloat(value);
        }
        unitView.setValue(value);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // A View can have only one parent, so the shared unitView is removed from the previous
        // dialog's layout before being added to the new one; adding it while still attached would
        // throw.
        ViewParent oldParent = unitView.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(unitView);
            }
            onAddEditTextToDialogView(view, unitView);
        }
    }

    protected void onAddEditTextToDialogView(View dialogView, UnitView uview) {
        ViewGroup container = (ViewGroup) dialogView
                .findViewById(R.id.unitview_container);
        if (container != null) {
            // Clears whatever the layout put in the container so only the shared view remains; a
            // layout without the container gets no view.
            container.removeAllViews();
            container.addView(uview, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = unitView.getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match, so only state produced by this class's onSaveInstanceState is
        // unpacked.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        unitView.setValue(myState.value);
    }

    public String getCategory() {
        return unitView.getCategory();
    }

    @Override
    public String getSummary() {
        return unitView.toString();
    }

    private static class SavedState extends Preference.BaseSavedState {
        float value;

        /**
         * Reads in the same order writeToParcel writes: the parent's state first, then the float.
         */
        public SavedState( Parcel source ) {
            super(source);
            value = source.readFloat();
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
        }

        public SavedState( Parcelable superState ) {
            super(superState);
        }

        /**
         * Lets the platform rebuild a SavedState from a parcel, as Parcelable requires.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel( Parcel in ) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray( int size ) {
                        return new SavedState[size];
                    }
                };
    }
}
