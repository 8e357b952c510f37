/*
 * Shows nearby Bluetooth LE devices in a pull-to-refresh list split into three headed sections:
 * the last connected device, BlueMAX devices and firmware-update (OTA DFU) devices. A scan runs
 * through the service's delegate for up to TIMEOUT seconds, each result is appended to entries,
 * and reloadData rebuilds deviceLists from entries plus the saved device. ScanResultAdapter
 * flattens deviceLists into header and device rows. Clicking or long-pressing a row opens a
 * context menu whose items are enabled from the device type and its saved profile, and the chosen
 * item acts on the device kept in the result field. A scan needs the bound service and the
 * inflated view, and uses entries from onCreate and the delegate from onServiceBound.
 */
package com.callazo.bluemax.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callazo.backend.AndroidBmService;
import com.callazo.ble.BleScanResult;
import com.callazo.ble.ConnectedDevice;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.databinding.BluetoothListEntryBinding;
import com.callazo.bluemax.app.databinding.FragmentBluetoothListBinding;
import com.callazo.data.EmaxProfile;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.ConfigDialog;
import com.callazo.ui.FirmwareUpdater;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BluetoothFragment extends BmFragment {
    /**
     * One list per section, indexed by CONNECTED_IDX, BLUEMAX_IDX and OTA_IDX; reloadData clears
     * and refills all three on every rebuild.
     */
    private ArrayList<ArrayList<BleScanResult>> deviceLists = new ArrayList<>();

    /**
     * Raw results of the current scan in arrival order; cleared when each scan starts and sorted
     * into deviceLists by reloadData.
     */
    private ArrayList<BleScanResult> entries;
    private BluetoothFragment.ScanResultAdapter adapter;
    /**
     * Device the context menu was opened for; set by onCreateContextMenu and by a row click, read
     * by onContextItemSelected.
     */
    private BleScanResult result;
    private FragmentBluetoothListBinding binding;
    private BlueMAXAppDelegate delegate;
    /**
     * Subscription of the running scan; isScanning reads it and scanDevices disposes it before
     * starting another.
     */
    private Disposable disposable;
    private boolean hinted;  // only do hint once per run
    private static final int CONNECTED_IDX = 0;
    private static final int BLUEMAX_IDX = 1;
    private static final int OTA_IDX = 2;
    /**
     * Scan length in seconds, applied through Observable.timer in scanDevices.
     */
    private static final int TIMEOUT = 10;

    // signal strength icons, indexed by the clamped signal level
    private static final int[] ICONS = new int[] {
            R.drawable.ic_signal_cellular_0_bar,
            R.drawable.ic_signal_cellular_1_bar,
            R.drawable.ic_signal_cellular_2_bar,
            R.drawable.ic_signal_cellular_3_bar,
            R.drawable.ic_signal_cellular_4_bar
    };

    /**
     * Section titles, indexed like deviceLists by the section number that getRowIndex returns.
     */
    private static String[] headers = new String[] {"Last Connected device", "BlueMAX devices", "Firmware upgrade devices"};

    private boolean isScanning() {
        // A scan that has ended, by timer, error or dispose, leaves its subscription disposed, so
        // this turns false again after the ten-second window.
        return disposable != null && !disposable.isDisposed();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible a scan starts unless one is still running; the
        // pull-down hint toast shows once for this fragment instance.
        if (isVisibleToUser) {
            if (!isScanning()) scanDevices();
            if (!hinted) {
                Toast.makeText(getContext(), "Pull down to refresh", Toast.LENGTH_SHORT).show();
                hinted = true;
            }
        }
    }

    @Override
    public void onServiceBound(AndroidBmService service) {
        super.onServiceBound(service);
        // The delegate is taken in the same call that sets service, so the service check in
        // scanDevices also means a delegate is there.
        delegate = service.getDelegate();
    }

    /**
     * Three empty sections make the list show its three headers before any result arrives.
     */
    public BluetoothFragment() {
        deviceLists.add(new ArrayList<>());
        deviceLists.add(new ArrayList<>());
        deviceLists.add(new ArrayList<>());
    }

    public void scanDevices() {
        // Without the bound service or the inflated view the call does nothing; the next
        // visibility change or pull-down tries again.
        if (service != null && binding != null) {
            // A pull-down during a scan restarts it: the old subscription is dropped and its
            // results cleared.
            if (isScanning()) disposable.dispose();
            entries.clear();
            reloadData();
            binding.swipeRefreshLayout.setRefreshing(true);
            // takeUntil ends the stream after TIMEOUT seconds, results come on the main thread so
            // addDevice can touch the adapter, and doFinally hides the spinner on completion,
            // error or dispose; a restart disposes the old scan before the spinner is turned on
            // again above.
            disposable = delegate.bleScan().takeUntil(Observable.timer(TIMEOUT, TimeUnit.SECONDS))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> binding.swipeRefreshLayout.setRefreshing(false))
                    .subscribe(this::addDevice, CJLog::logException);
        }
    }

    private void addDevice(BleScanResult result) {
        // Every result is kept, including types that reloadData drops, and a device reported twice
        // gives two rows; the whole list is then rebuilt.
        entries.add(result);
        CJLog.logMsg("Got scan result: %s: %d dbM", result.getName(), result.getRssi());
        reloadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = new ArrayList<>();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.device_menu, menu);
        // The row's device is kept for onContextItemSelected, however the menu was opened.
        result = (BleScanResult) v.getTag();
        if (result != null) {
            // A saved profile enables Summary and Connect for any device type; without one Summary
            // is disabled and Connect keeps what the type switch below sets, or the menu's own
            // default.
            if (EmaxProfile.restore(result.getAddress(), delegate.getDefaultDataStore()) != null) {
                menu.findItem(R.id.summary).setEnabled(true);
                menu.findItem(R.id.connect).setTitle(R.string.connect);
                menu.findItem(R.id.connect).setEnabled(true);
            }
            else menu.findItem(R.id.summary).setEnabled(false);

            switch (result.getType()) {
                case BLUEMAX:
                    menu.findItem(R.id.flash).setEnabled(true);
                    menu.findItem(R.id.connect).setEnabled(true);
                    // Connect becomes Disconnect only when this row is the delegate's current
                    // device.
                    if (delegate.getCurrentDevice() != null && delegate.getCurrentDevice().getAddress().equals(result.getAddress()))
                        menu.findItem(R.id.connect).setTitle(R.string.disconnect);
                    else menu.findItem(R.id.connect).setTitle(R.string.connect);
                    menu.findItem(R.id.config).setEnabled(true);
                    break;
                // Firmware-update devices can only be flashed; Connect and Config are disabled
                // even when a profile enabled Connect above.
                case OTA_DFU:
                    menu.findItem(R.id.flash).setEnabled(true);
                    menu.findItem(R.id.connect).setEnabled(false);
                    menu.findItem(R.id.config).setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created here and reloadData uses it, which is one reason scanDevices
        // waits for binding.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_bluetooth_list, container, false);
        binding.list.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.list.setAdapter(adapter = new ScanResultAdapter());
        // A pull-down starts a fresh scan, restarting any running one.
        binding.swipeRefreshLayout.setOnRefreshListener(this::scanDevices);
        return binding.getRoot();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the result field, set from the row's tag when its menu was created.
        switch (item.getItemId()) {
            case R.id.config:
                // Config, Connect, Flash and Summary all work from the address of the device kept
                // in result.
                new ConfigDialog(delegate, delegate.getDevice(result.getAddress())).configure();
                break;
            case R.id.connect:
                // The item reads Disconnect for the current device.
                if (delegate.getCurrentDevice() != null && delegate.getCurrentDevice().getAddress().equals(result.getAddress()))
                    delegate.stopMonitoring();
                else
                    delegate.setDevice(result.getAddress());
                break;
            case R.id.flash:
                // Flashing is refused with a toast while the delegate is monitoring a device.
                if (delegate.isMonitoring()) delegate.toast("Disconnect from device before upgrading");
                else new FirmwareUpdater(delegate, result.getAddress()).checkVersion();
                break;
            case R.id.summary:
                delegate.showSummary(result.getAddress());
                break;
        }
        // The item is passed on to the base class whether or not it was handled here.
        return super.onContextItemSelected(item);
    }

    private void reloadData() {
        // Every call rebuilds all three sections from scratch: the saved device first, then
        // entries sorted by type.
        deviceLists.get(BLUEMAX_IDX).clear();
        deviceLists.get(OTA_IDX).clear();
        deviceLists.get(CONNECTED_IDX).clear();
        adapter.notifyDataSetChanged();

        // first add the last connected device, if it has a saved profile
        String address = delegate.getSavedDevice();
        if (address != null) {
            EmaxProfile profile = EmaxProfile.restore(address, delegate.getDefaultDataStore());
            if (profile != null) {
                // The saved device goes in as a ConnectedDevice, built from the delegate's device
                // for that address, and is listed only when its profile can be restored.
                deviceLists.get(CONNECTED_IDX).add(new ConnectedDevice(delegate.getDevice(address)));
                adapter.notifyDataSetChanged();
            }
        }

        for (BleScanResult res : entries) {
            switch (res.getType()) {
                case BLUEMAX:
                    deviceLists.get(BLUEMAX_IDX).add(res);
                    adapter.notifyDataSetChanged();
                    break;

                case OTA_DFU:
                    deviceLists.get(OTA_IDX).add(res);
                    adapter.notifyDataSetChanged();
                    break;

                // Results of any other type stay in entries but appear in no section.
                default:
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each section becomes a header row followed by its devices in one flat list, so every
     * position is mapped back through getRowIndex.
     */
    class ScanResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Any type other than a device row is a header, matching the types set in getRowIndex.
            switch (viewType) {
                case RowIndex.VIEW_TYPE_DEVICE:
                    BluetoothListEntryBinding databinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.bluetooth_list_entry, null, false);
                    holder = new DeviceViewHolder(databinding);
                    break;
                default:
                    holder = new HeaderViewHolder(View.inflate(parent.getContext(), R.layout.bt_list_header_row, null));
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            RowIndex index = getRowIndex(position);
            return index.type;
        }


        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Headers get their section title; device rows get the section's entry at the row
            // index.
            RowIndex index = getRowIndex(position);
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).tv.setText(headers[index.section]);
            }
            else if (holder instanceof DeviceViewHolder) {
                ((DeviceViewHolder) holder).setScanResult(deviceLists.get(index.section).get(index.row));
            }
        }

        /**
         * Walks the sections, subtracting each one's size plus one for its header, until the
         * remaining position fits inside a section; row -1 then means that section's header. With
         * section sizes 1, 2 and 0, positions 0 to 5 map to header 0, device 0/0, header 1, device
         * 1/0, device 1/1 and header 2.
         */
        public RowIndex getRowIndex(int position) {
            RowIndex index = new RowIndex();

            for (int i=0;i != deviceLists.size();i++) {
                if (position <= deviceLists.get(i).size()) {
                    index.section = i;
                    index.row = position - 1;
                    break;
                }
                position -= deviceLists.get(i).size() + 1;
            }
            // offset because the first item is always the header
            if (index.row == -1) index.type = RowIndex.VIEW_TYPE_HEADER;
            else index.type = RowIndex.VIEW_TYPE_DEVICE;
            return index;
        }

        @Override
        public int getItemCount() {
            // One header row per section plus every device, so three empty sections still give
            // three rows and sizes 1, 2 and 0 give 6.
            int i = deviceLists.size();
            for (ArrayList<BleScanResult> list : deviceLists) {
                i += list.size();
            }
            return i;
        }


        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public BleScanResult scanResult;
            public BluetoothListEntryBinding binding;

            @SuppressLint("SetTextI18n")
            public void setScanResult(BleScanResult scanResult) {
                this.scanResult = scanResult;
                binding.deviceName.setText(scanResult.getName());
                binding.deviceAddress.setText(scanResult.getAddress());
                binding.signalText.setText(scanResult.getRssi() + " dbm");
                // The signal level is clamped into the ICONS range, so -1 shows the 0-bar icon and
                // 7 the 4-bar icon.
                int signal = scanResult.getSignal();
                if (signal < 0) signal = 0;
                if (signal >= ICONS.length) signal= ICONS.length -1;
                binding.signalIcon.setImageResource(ICONS[signal]);
                // The tag carries the result to onCreateContextMenu; registering the fragment as
                // menu listener opens the same menu on long press, and the click listener below
                // opens it on a tap.
                binding.getRoot().setTag(scanResult);
                binding.getRoot().setOnCreateContextMenuListener(BluetoothFragment.this);
                binding.getRoot().setOnClickListener((view) -> {
                    result = scanResult;
                    view.showContextMenu();
                });
            }

            public DeviceViewHolder(BluetoothListEntryBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public String text;
            TextView tv;

            public HeaderViewHolder(View v) {
                super(v);
                tv = v.findViewById(R.id.section_header);
            }
        }
    }
}
