/*
 * Wraps an inflated activity_blue_max tree. bind() checks the root's tag, then the constructor
 * pulls the drawer root, the pager and the navigation view out of mapBindings into final fields.
 * One dirty flag drives the rebind cycle: invalidateAll sets it and schedules a rebind,
 * executeBindings clears it, and hasPendingBindings reports it between the two.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseIntArray;
import android.view.View;
import com.callazo.bluemax.app.R;

/**
 * Binding for activity_blue_max. It exposes container, leftDrawer and the root and declares no variables, so rebinding never
 * writes into the views.
 */
public class ActivityBlueMaxBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each id to its slot in the mapBindings array; slot 0 holds the root, so these start
        // at 1.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.container, 1);
        sViewsWithIds.put(R.id.left_drawer, 2);
    }
    @NonNull
    public final ViewPager container;
    @NonNull
    public final NavigationView leftDrawer;
    @NonNull
    public final DrawerLayout drawerLayout;
    /**
     * Starts at -1, with all bits set, so the binding counts as pending even before the
     * constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ActivityBlueMaxBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // 3 slots: the root plus the two ids registered above.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.container = (ViewPager) bindings[1];
        this.leftDrawer = (NavigationView) bindings[2];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Clears the layout tag that bind() checked; setRootTag stores this binding instead.
        this.drawerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Every flag access holds this binding's monitor, so this set and the clear in
        // executeBindings cannot interleave.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityBlueMaxBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Any other tag, null included, throws, so a view from another layout is refused.
        if (!"layout/activity_blue_max_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityBlueMaxBinding(bindingComponent, view);
    }
}
