/*
 * A FragmentStatePagerAdapter that tracks which fragment the pager shows as primary. When the
 * primary changes, the old fragment gets onDeselected and the new one gets onSelected, and the
 * optional listener is told. tabReselected repeats the listener call for the current fragment
 * without changing it.
 */
package com.callazo.view;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public abstract class RegisteredFragmentAdapter<T extends CJFragment> extends FragmentStatePagerAdapter {
    private T currentItem = null;

    private OnSelectionListener listener;

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public RegisteredFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public T getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls setPrimaryItem often with the same object, so the equals check fires
        // callbacks only on a real change; a null object leaves the current item as it was.
        if (object != null && !object.equals(currentItem)) {
            if (currentItem != null) {
                currentItem.onDeselected();
            }
            currentItem = (T) object;
            // The fragment's own onSelected runs only while it is attached to an activity, but the
            // listener is notified either way.
            if (currentItem.getActivity() != null) {
                currentItem.onSelected();
            }
            if (listener != null) {
                listener.onSelected(currentItem);
            }
        }
    }

    public void tabReselected() {
        if (currentItem != null && listener != null) {
            listener.onSelected(currentItem);
        }
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The unchecked cast relies on getItem in subclasses returning fragments of type T.
        T fragment = (T) super.instantiateItem(container, position);
        return fragment;
    }

    public interface OnSelectionListener {
        void onSelected(CJFragment item);
    }

}
