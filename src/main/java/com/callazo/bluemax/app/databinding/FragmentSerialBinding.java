/*
 * Wraps an inflated fragment_serial tree whose root is the TextView text. bind() checks the tag,
 * and the constructor casts slot 0 of mapBindings. hasPendingBindings reads the dirty flag that
 * invalidateAll sets and executeBindings clears, and all three take this binding's monitor.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

/**
 * Binding for fragment_serial. It exposes the root text and declares no variables, so rebinding never
 * writes into the views.
 */
public class FragmentSerialBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No id lookups are needed, because the only exposed view is the root.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    public final TextView text;
    private long mDirtyFlags = -1L;

    public FragmentSerialBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // 1 slot; the constructor ends with invalidateAll, so a rebind is scheduled as soon as the
        // binding exists.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.text = (TextView) bindings[0];
        // Clears the layout tag that bind() checked; setRootTag stores this binding instead.
        this.text.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        // Reports success for any id but keeps nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Resets the flag to 0, which is the only work a bind does here.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentSerialBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Refuses any view whose tag is not exactly this layout's, null included.
        if (!"layout/fragment_serial_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSerialBinding(bindingComponent, view);
    }
}
