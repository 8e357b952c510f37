/*
 * Main screen: a ViewPager with three BmFragment pages (gauges, Bluetooth, log files) and a
 * navigation drawer. onCreate binds to AndroidBmService. Once it is bound, the activity takes the
 * service's delegate, hands the service to every page, and subscribes to delegate events that
 * switch pages and enable or disable the drawer's stop and serial-log items. The started flag, set
 * by onStart and cleared by onStop, is passed to the delegate as visibility and keeps the
 * Choreographer frame loop running that drives AnimationController. Creation also requests
 * permissions and then turns Bluetooth on.
 */
package com.callazo.bluemax.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.callazo.animation.AnimationController;
import com.callazo.backend.AndroidBmService;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.SerialActivity;
import com.callazo.bluemax.app.databinding.ActivityBlueMaxBinding;
import com.callazo.bluemax.app.view.BluetoothFragment;
import com.callazo.bluemax.app.view.BmFragment;
import com.callazo.bluemax.app.view.LogfileFragment;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.BlueMaxEvent;
import com.callazo.view.MainActivity;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class BlueMAXActivity extends AppCompatActivity implements Choreographer.FrameCallback, MainActivity {
    /**
     * Page indexes; they must match the order in which classes are added to fragmentClasses.
     */
    public static final int GAUGE_ITEM = 0;
    public static final int BLUETOOTH_ITEM = 1;
    public static final int LOGFILE_ITEM = 2;

    /**
     * The order here sets the page order. getItem builds each page with newInstance, so each class
     * needs an accessible no-argument constructor.
     */
    private static List<Class<? extends BmFragment>> fragmentClasses = new ArrayList<>();
    static {
        fragmentClasses.add(GaugesFragment.class);
        fragmentClasses.add(BluetoothFragment.class);
        fragmentClasses.add(LogfileFragment.class);
    }

    /**
     * Request code that lets onRequestPermissionsResult recognise its own answer.
     */
    private static final int PERMISSION_KEY = 0x123;

    private SectionsPagerAdapter adapter;
    private ViewPager viewPager;
    private ActivityBlueMaxBinding databinding;

    ServiceConnection serviceConnection;
    /**
     * False on every new instance, so checkPerms runs on each onCreate.
     */
    boolean permitted;
    AndroidBmService blueMAXService;
    private BlueMAXAppDelegate delegate;
    private Disposable disposable;
    /**
     * Read when the service connects, because binding can finish after onStart has already run.
     */
    private boolean started;

    private MenuItem serialItem;
    private MenuItem stopItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                CJLog.logMsg("BlueMAX service bound");
                // The cast holds only when the service returns its LocalBinder, that is, when it
                // runs in this process.
                blueMAXService = ((AndroidBmService.LocalBinder)iBinder).getService();
                delegate = blueMAXService.getDelegate();
                // Passes on the visibility that onStart or onStop already recorded, since the
                // delegate did not exist at that point.
                delegate.setVisible(started);
                // instantiateItem returns the page that already exists or creates it through
                // getItem, so every page gets the service even if it has not been shown.
                for (int i = 0; i != fragmentClasses.size(); i++) {
                    ((BmFragment)adapter.instantiateItem(databinding.container, i)).onServiceBound(blueMAXService);
                }
                // Disposed in onDestroy; the handler drives page changes and menu state.
                disposable = delegate.getEventObservable().subscribe(BlueMAXActivity.this::onBlueMaxEvent);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                CJLog.logMsg("Service disconnected");
            }
        };

        // Binding callbacks arrive on the main thread after onCreate returns, so adapter and the
        // menu items are set by the time onServiceConnected uses them.
        bindService(new Intent(getApplicationContext(), AndroidBmService.class), serviceConnection, BIND_AUTO_CREATE);

        databinding = DataBindingUtil.setContentView(this, R.layout.activity_blue_max);

        // Set up the ViewPager with the sections adapter.
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = databinding.container;
        viewPager.setAdapter(adapter);
        // A limit equal to the page count keeps all pages alive, so the service handed to each
        // page at bind time is not lost when a page goes offscreen.
        viewPager.setOffscreenPageLimit(fragmentClasses.size());

        // The gauges, Bluetooth, serial-log and stop cases use delegate, which is assigned only in
        // onServiceConnected. Gauges and Bluetooth post an event that comes back through
        // onBlueMaxEvent to change the page.
        databinding.leftDrawer.setNavigationItemSelectedListener(item -> {
            CJLog.logMsg("OnItemSelected %s", item.getTitle());
            switch(item.getItemId()) {
                case R.id.action_gauges:
                    delegate.getMarshaller().postEvent(BlueMaxEvent.Action.SHOW_GAUGES);
                    break;
                case R.id.action_logfiles:
                    // Switches pages directly.
                    viewPager.setCurrentItem(LOGFILE_ITEM, true);
                    break;
                case R.id.action_bluetooth:
                    delegate.getMarshaller().postEvent(BlueMaxEvent.Action.SHOW_BLUETOOTH);
                    break;
                case R.id.action_serial_log:
                    // The check mark is flipped here in the UI; delegate.serialLog is called
                    // separately and is told nothing about the new state.
                    serialItem.setChecked(!serialItem.isChecked());
                    delegate.serialLog();
                    break;
                case R.id.action_serial_view:
                    Intent intent = new Intent(this, SerialActivity.class);
                    startActivity(intent);
                    break;
                case R.id.action_stop:
                    delegate.stopMonitoring();
                    break;
                default:
                    // Unknown items return without closing the drawer.
                    return false;
            }
            databinding.drawerLayout.closeDrawer(Gravity.LEFT);
            // Returning false keeps NavigationView from showing the item as selected, even when it
            // was handled.
            return false;
        });

        stopItem = databinding.leftDrawer.getMenu().findItem(R.id.action_stop);
        serialItem = databinding.leftDrawer.getMenu().findItem(R.id.action_serial_log);

        // Always true here, because permitted starts false.
        if (!permitted) {
            checkPerms();
        }
    }

    @Override
    protected void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (delegate != null) {
            delegate.setVisible(true);
        }
        // Starts the frame loop; doFrame posts itself again only while started, so onStop ends the
        // loop at the next frame.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onStop() {
        if (delegate != null) {
            delegate.setVisible(false);
        }
        started = false;
        super.onStop();
    }

    /**
     * Events come from the delegate subscription made in onServiceConnected.
     */
    private void onBlueMaxEvent(BlueMaxEvent e) {
        switch(e.action) {
            case SHOW_BLUETOOTH:
                viewPager.setCurrentItem(BLUETOOTH_ITEM, true);
                break;
            case MONITORING_STOPPED:
                stopItem.setEnabled(false);
                serialItem.setEnabled(false);
                serialItem.setChecked(false);
                break;
            // There is no break: after enabling the items, this case falls through into
            // SHOW_GAUGES and also shows the gauges page.
            case MONITORING_STARTED:
                stopItem.setEnabled(true);
                serialItem.setEnabled(true);
            case SHOW_GAUGES:
                viewPager.setCurrentItem(GAUGE_ITEM, true);
                ((GaugesFragment)adapter.instantiateItem(databinding.container, GAUGE_ITEM)).onServiceBound(blueMAXService);
                break;
            case CONNECTION_FAILED:
                stopItem.setEnabled(false);
                serialItem.setEnabled(false);
                serialItem.setChecked(false);
                break;
            default:
                break;
        }
    }

    private void checkPerms() {
        // Runtime permissions exist only from API 23 (M). If either permission is missing, both
        // are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                PermissionChecker.checkSelfPermission(BlueMAXActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
             || PermissionChecker.checkSelfPermission(BlueMAXActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            permitted = false;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_KEY);
        } else {
            // Runs only when the permissions are already held. enable switches the adapter on
            // directly, without asking the user.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            permitted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_KEY) {
            // Every result must be a grant. An empty array means the request was cancelled. A refusal
            // is not asked again, so it can't loop; on a grant, checkPerms runs again to reach the
            // Bluetooth step.
            boolean granted = grantResults.length != 0;
            // With an empty array the loop does nothing and granted stays false.
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                Toast.makeText(this, "Location access is required to scan for Bluetooth devices", Toast.LENGTH_LONG).show();
            } else {
                checkPerms();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The page last made primary in the adapter; it is null before the ViewPager first calls
        // setPrimaryItem.
        Fragment fragment = adapter.getCurrentItem();
        if (fragment != null) {
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (started) {
            // Converts nanoseconds to seconds for the controller; 2500000000 ns becomes 2.5.
            AnimationController.getController().onFrame(frameTimeNanos / 1.0E9);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }


    /**
     * A {link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The page last passed to setPrimaryItem, kept so its visibility hint can be cleared when
         * another page takes over.
         */
        BmFragment currentItem;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        BmFragment getCurrentItem() {
            return currentItem;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The ViewPager calls setPrimaryItem again and again; the equals check limits hint
            // changes to real page switches. The cast relies on getItem producing only BmFragment
            // pages.
            if (object != null && object instanceof Fragment && !object.equals(currentItem)) {
                if (currentItem != null) {
                    currentItem.setUserVisibleHint(false);
                }
                currentItem = (BmFragment) object;
                currentItem.setUserVisibleHint(true);
            }
        }

        @Override
        public BmFragment getItem(int position) {
            // Returns null after logging if the class cannot be instantiated.
            BmFragment f = null;
            try {
               f = fragmentClasses.get(position).newInstance();
            } catch (InstantiationException | IllegalAccessException e ) {
                CJLog.logException(e);
            }
            return f;
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has an empty title.
            return "";
        }
    }
}
