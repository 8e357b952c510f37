/*
 * Holds typed references to the root LinearLayout and five child views of the bluetooth_list_entry
 * layout, found by view id. The static inflate and bind methods build the binding, and every path
 * ends in bind, which checks the root's tag before calling the constructor. The class binds no
 * variables, so its dirty flag only tracks whether executeBindings has run since the last
 * invalidateAll.
 */
package com.callazo.bluemax.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.bluemax.app.R;

public class BluetoothListEntryBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the array that mapBindings returns. Slot 0 is the root,
        // so R.id.device_name gives deviceName = bindings[2].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bluetooth, 1);
        sViewsWithIds.put(R.id.device_name, 2);
        sViewsWithIds.put(R.id.device_address, 3);
        sViewsWithIds.put(R.id.signal_icon, 4);
        sViewsWithIds.put(R.id.signal_text, 5);
    }
    @NonNull
    public final ImageView bluetooth;
    @NonNull
    public final TextView deviceAddress;
    @NonNull
    public final TextView deviceName;
    @NonNull
    public final ImageView signalIcon;
    @NonNull
    public final TextView signalText;
    @NonNull
    public final LinearLayout viewparent;
    /**
     * Starting at -1 means every bit is set, so a binding counts as pending even before
     * invalidateAll sets the flag to 1.
     */
    private long mDirtyFlags = -1L;

    public BluetoothListEntryBinding(@NonNull final android.databinding.DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // The array size of 6 is the root plus the five mapped ids. Changing the id table needs
        // this count and the casts below changed with it.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.bluetooth = (ImageView) bindings[1];
        this.deviceAddress = (TextView) bindings[3];
        this.deviceName = (TextView) bindings[2];
        this.signalIcon = (ImageView) bindings[4];
        this.signalText = (TextView) bindings[5];
        this.viewparent = (LinearLayout) bindings[0];
        // The root's layout marker tag is cleared once mapping is done. setRootTag then ties this
        // binding to the root so DataBindingUtil can find it again.
        this.viewparent.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The flag is written under the same lock that hasPendingBindings and executeBindings use.
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, and again after each
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        // Every variable id is accepted and nothing is stored, since this class holds no
        // variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable fields are bound, so a field change never requests a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and resetting the flags is the method's whole effect, because no view values are
        // set.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static BluetoothListEntryBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        // Overloads without a component fall back to DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BluetoothListEntryBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<BluetoothListEntryBinding>inflate(inflater, R.layout.bluetooth_list_entry, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static BluetoothListEntryBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BluetoothListEntryBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        // Inflates without a parent view, then goes through bind so that the tag check still
        // applies.
        return bind(inflater.inflate(R.layout.bluetooth_list_entry, null, false), bindingComponent);
    }

    @NonNull
    public static BluetoothListEntryBinding bind(@NonNull final View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BluetoothListEntryBinding bind(@NonNull final View view, @Nullable final android.databinding.DataBindingComponent bindingComponent) {
        // Any view whose tag is not this layout's marker makes this throw, and so does a view with
        // no tag.
        if (!"layout/bluetooth_list_entry_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BluetoothListEntryBinding(bindingComponent, view);
    }
}
