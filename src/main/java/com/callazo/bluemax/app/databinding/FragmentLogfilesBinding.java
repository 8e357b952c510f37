/*
 * Holds typed references to the views of the fragment_logfiles layout: a refreshable list, a
 * toolbar with four image buttons, and a progress group holding a status text and a progress bar.
 * The root FrameLayout is kept private. Construction maps the ten ids to array slots through
 * mapBindings and casts each slot to its view type. The class binds no variables, so its dirty
 * flag only records whether a rebind is still pending after invalidateAll. Callers get an instance
 * from inflate or bind, and bind rejects views that do not carry this layout's tag.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callazo.bluemax.app.R;

public class FragmentLogfilesBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slots 1 to 10 follow this order, and slot 0 is the root. For example,
        // R.id.progress_group maps to 8, so progressGroup = bindings[8].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.swipeRefreshLayout, 1);
        sViewsWithIds.put(R.id.list, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.delete, 4);
        sViewsWithIds.put(R.id.savvy, 5);
        sViewsWithIds.put(R.id.dropbox, 6);
        sViewsWithIds.put(R.id.upload, 7);
        sViewsWithIds.put(R.id.progress_group, 8);
        sViewsWithIds.put(R.id.status, 9);
        sViewsWithIds.put(R.id.progress, 10);
    }
    @NonNull
    public final ImageButton delete;
    @NonNull
    public final ImageButton dropbox;
    @NonNull
    public final RecyclerView list;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final LinearLayout progressGroup;
    @NonNull
    public final ImageButton savvy;
    @NonNull
    public final TextView status;
    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;
    @NonNull
    public final LinearLayout toolbar;
    @NonNull
    public final ImageButton upload;
    @NonNull
    private final FrameLayout mboundView0;
    /**
     * All bits start set, so the binding is pending from the start. invalidateAll in the
     * constructor then narrows the flag to 0x1.
     */
    private long mDirtyFlags = -1L;

    public FragmentLogfilesBinding(@NonNull final android.databinding.DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // The size of 11 is the root plus the ten mapped ids. Adding a view id means raising this
        // count and adding its cast.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.delete = (ImageButton) bindings[4];
        this.dropbox = (ImageButton) bindings[6];
        this.list = (RecyclerView) bindings[2];
        // The root is the only view kept privately. It is the container that holds
        // swipeRefreshLayout and the rest.
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the layout marker tag once the views are mapped, before setRootTag stores this
        // binding on the root.
        this.mboundView0.setTag(null);
        this.progress = (ProgressBar) bindings[10];
        this.progressGroup = (LinearLayout) bindings[8];
        this.savvy = (ImageButton) bindings[5];
        this.status = (TextView) bindings[9];
        this.swipeRefreshLayout = (SwipeRefreshLayout) bindings[1];
        this.toolbar = (LinearLayout) bindings[3];
        this.upload = (ImageButton) bindings[7];
        setRootTag(root);
        // Marks the binding dirty and schedules executeBindings through requestRebind.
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
            // Any nonzero flag counts as pending. That holds from construction until the first
            // executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        // Returns true for every id without storing anything, since no variables exist here.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // With no observables bound, field changes are ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The lock pairs with invalidateAll, so a flag set while this runs is either seen here or
        // left for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentLogfilesBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        // Uses DataBindingUtil's default component when the caller gives none.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentLogfilesBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout into the given parent, attaching it only when
        // attachToRoot is true.
        return android.databinding.DataBindingUtil.<FragmentLogfilesBinding>inflate(inflater, R.layout.fragment_logfiles, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentLogfilesBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentLogfilesBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and passes the result through bind, where the tag is checked.
        return bind(inflater.inflate(R.layout.fragment_logfiles, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentLogfilesBinding bind(@NonNull final View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentLogfilesBinding bind(@NonNull final View view, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        // The marker "layout/fragment_logfiles_0" is the tag data binding gives this layout's
        // root. A view from another layout, or with no tag, throws instead of being bound.
        if (!"layout/fragment_logfiles_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentLogfilesBinding(bindingComponent, view);
    }
}
