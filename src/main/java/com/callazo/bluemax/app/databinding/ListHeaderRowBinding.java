/*
 * Wraps an inflated list_header_row tree. bind() checks the root's tag, then the constructor keeps
 * the LinearLayout root privately and exposes the header text and the checkbox found by id. A
 * dirty flag drives the rebind cycle: invalidateAll sets it and calls requestRebind,
 * executeBindings clears it, and hasPendingBindings reads it.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.callazo.bluemax.app.R;

/**
 * Binding for list_header_row. It exposes sectionHeader, checkbox and the root and declares no variables, so rebinding never
 * writes into the views.
 */
public class ListHeaderRowBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // These fill slots 1 and 2 of the mapBindings array; slot 0 is the root and needs no
        // entry.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.section_header, 1);
        sViewsWithIds.put(R.id.checkbox, 2);
    }
    @NonNull
    public final CheckBox checkbox;
    @NonNull
    public final TextView sectionHeader;
    /**
     * The root, held only so the constructor can clear its layout tag; it has no public field.
     */
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * -1 until the constructor's invalidateAll sets 0x1, so the binding is pending from
     * construction.
     */
    private long mDirtyFlags = -1L;

    public ListHeaderRowBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // 3 slots must cover the highest index put in sViewsWithIds, here 2.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.sectionHeader = (TextView) bindings[1];
        this.checkbox = (CheckBox) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the layout tag that bind() checked; setRootTag stores this binding instead.
        this.mboundView0.setTag(null);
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
        // The read holds the same monitor as the writes in invalidateAll and executeBindings.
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
        // No observable fields are registered (0 is passed to super), so this never requests a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ListHeaderRowBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        if (!"layout/list_header_row_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListHeaderRowBinding(bindingComponent, view);
    }
}
