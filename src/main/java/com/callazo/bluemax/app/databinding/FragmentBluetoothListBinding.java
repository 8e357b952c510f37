/*
 * Wraps an inflated fragment_bluetooth_list tree. bind() checks the root's tag, then the
 * constructor keeps the SwipeRefreshLayout root and the RecyclerView found by id. A single dirty
 * flag drives rebinding: invalidateAll sets it and calls requestRebind, executeBindings clears it,
 * and hasPendingBindings reports it in between.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import com.callazo.bluemax.app.R;

/**
 * Binding for fragment_bluetooth_list. It exposes list and the root and declares no variables, so rebinding never
 * writes into the views.
 */
public class FragmentBluetoothListBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Only the list needs an id lookup, at slot 1; the root fills slot 0.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.list, 1);
    }
    @NonNull
    public final RecyclerView list;
    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Initially -1, so hasPendingBindings is true from the start.
     */
    private long mDirtyFlags = -1L;

    public FragmentBluetoothListBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // 2 slots; the count must cover the highest slot index put in sViewsWithIds, here 1.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.list = (RecyclerView) bindings[1];
        this.swipeRefreshLayout = (SwipeRefreshLayout) bindings[0];
        // Clears the layout tag that bind() checked; setRootTag stores this binding instead.
        this.swipeRefreshLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The monitor is held so this set cannot interleave with the clear in executeBindings.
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
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // False for every change, because the constructor registered 0 observable fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentBluetoothListBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // The exact layout tag is required; null or another string throws.
        if (!"layout/fragment_bluetooth_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentBluetoothListBinding(bindingComponent, view);
    }
}
