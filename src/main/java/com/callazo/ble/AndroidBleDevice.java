/*
 * Drives one remote peripheral through the platform GATT API and turns its asynchronous callbacks
 * into calls on the BleDevice base class. Requests such as connect, discover, read, write,
 * setNotification and requestMtu are started here, and their results come back later through
 * gattCallback, which looks up the matching BleCharacteristic by UUID before reporting. The gatt
 * field is the shared connection state: connect creates or reuses it, the connected callback
 * stores it, and the disconnected callback closes and clears it. Instances are cached per address
 * through getDevice.
 */
package com.callazo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.callazo.logging.CJLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AndroidBleDevice extends BleDevice {
  
   /**
    * This is the Client Characteristic Configuration descriptor from the Bluetooth standard.
    * Writing it turns notifications on or off, and a finished write to it is what reports a
    * notification as set.
    */
   private static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

   private BluetoothDevice device;
   private final Context context;
   private BluetoothGatt gatt;

   /**
    * Keyed by the upper-cased address, so addresses that differ only in letter case share one
    * instance. No entry is ever removed in this class.
    */
   private static final HashMap<String, AndroidBleDevice> deviceMap = new HashMap<>();
   private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
       @Override
       public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
           super.onConnectionStateChange(gatt, status, newState);
           switch (newState) {
               case BluetoothProfile.STATE_CONNECTED:
                   CJLog.logMsg("Connection state change to CONNECTED status %d", status);
                   // The gatt is stored before onConnected runs, so any request made after the
                   // connected report uses this connection.
                   AndroidBleDevice.this.gatt = gatt;
                   onConnected();
                   break;
               case BluetoothProfile.STATE_DISCONNECTED:
                   CJLog.logMsg("Connection state change to DISCONNECTED status %d", status);
                   // The gatt is closed and then dropped, so the next connect() opens a fresh
                   // connection with connectGatt instead of calling connect on the old object.
                   gatt.close();
                   AndroidBleDevice.this.gatt = null;
                   onDisconnected();
                   break;
               default:
                   CJLog.logMsg("Connection state change to %d ??? status %d", newState, status);
                   break;
           }
       }

       @Override
       public void onServicesDiscovered(BluetoothGatt gatt, int status) {
           super.onServicesDiscovered(gatt, status);
           // Because && binds tighter than ||, a successful callback with no services starts a new
           // discovery. If that discovery starts, an error is also reported; if it cannot start,
           // servicesDiscovered runs with an empty list.
           if(status != BluetoothGatt.GATT_SUCCESS || gatt.getServices().isEmpty() && gatt.discoverServices())
           {
               CJLog.logMsg("Discovery failed status %d retrying", status);
               onDiscoveryError(Integer.toString(status));
           }
           else
           {
               CJLog.logMsg("Discovered %d services", gatt.getServices().size());
               servicesDiscovered();
           }

       }

       @Override
       public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
           super.onCharacteristicRead(gatt, characteristic, status);
           // Reads on a characteristic that the base class lookup does not know (a null result)
           // are dropped, and no success or error is reported for them.
           BleCharacteristic ch = getBleCharacteristic(characteristic.getUuid().toString());
           if (ch != null) {
               if (status != BluetoothGatt.GATT_SUCCESS) {
                   onReadError(Integer.toString(status));
               } else {
                   onReadCharacteristic(ch, characteristic.getValue());
               }

           }
       }

       @Override
       public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
           // A successful write is reported without the characteristic or its value, so it says
           // only that the pending write finished.
           BleCharacteristic ch = getBleCharacteristic(characteristic.getUuid().toString());
           if (ch != null) {
               if (status != BluetoothGatt.GATT_SUCCESS) {
                   onWriteError("Write error: " + Integer.toString(status));
               } else {
                   onWriteCharacteristic();
               }
           }
       }

       @Override
       public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
           super.onCharacteristicChanged(gatt, characteristic);
           BleCharacteristic ch = getBleCharacteristic(characteristic.getUuid().toString());
           if (ch != null) {
               onNotification(ch, characteristic.getValue());
           }
       }

       @Override
       public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
           super.onDescriptorRead(gatt, descriptor, status);
       }

       @Override
       public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
           super.onDescriptorWrite(gatt, descriptor, status);
           // Each descriptor write is mapped back to its characteristic. Only writes to the
           // configuration descriptor finish a setNotification request.
           BleCharacteristic ch = getBleCharacteristic(descriptor.getCharacteristic().getUuid().toString());
           if (ch != null) {
               if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                   onNotificationSet(ch);
               }
           }
       }

       @Override
       public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
           super.onReliableWriteCompleted(gatt, status);
           CJLog.logMsg("Descriptor ReliableWrite result %d", status);
       }

       @Override
       public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
           CJLog.logMsg("Mtu changed to %d, status = %d", mtu, status);
           if (status == BluetoothGatt.GATT_SUCCESS) {
               onMtuChange(mtu);
           } else {
               onMtuError("Mtu set error " + status);
           }
       }

       @Override
       public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
           super.onReadRemoteRssi(gatt, rssi, status);
       }
   };

   private AndroidBleDevice(BluetoothDevice btDevice, Context context)
   {
       super(btDevice.getAddress(), btDevice.getName());
       this.device = btDevice;
       this.context = context;
   }

   /**
    * Wraps each platform service in a new AndroidBleGattService and hands the list to the base
    * class. It reads gatt, so it needs a live connection.
    */
   private void servicesDiscovered()
    {
        List<BluetoothGattService> services = gatt.getServices();
        ArrayList<BleGattService> serviceList = new ArrayList<>();
        for(BluetoothGattService service : services) {
            serviceList.add(new AndroidBleGattService(this, service));
        }
        onServicesDiscovered(serviceList);
    }

    /**
     * Called by getDevice when it reuses a cached instance. It swaps in the latest platform device
     * object and updates the name from it.
     */
    protected void setDevice(BluetoothDevice device)
    {
        this.device = device;
        setName(device.getName());
    }

    @Override
    protected void connect() {
        // The first connection calls connectGatt with autoConnect false, which opens a direct
        // connection. Later calls reuse the existing object through gatt.connect(). Both paths
        // first ask for the service cache to be refreshed.
        if(gatt == null) {
            gatt = device.connectGatt(context, false, gattCallback);
            refreshDeviceCache(gatt);
        }
        else {
            refreshDeviceCache(gatt);
            gatt.connect();
        }
    }

    @Override
    protected void disconnect() {
        if(gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    protected void discover() {
        if(gatt != null) {
            CJLog.logMsg("Discover()");
            List<BluetoothGattService> services = gatt.getServices();
            // Services that are already cached are reported at once. Only a null or empty list
            // triggers discoverServices, whose result arrives in onServicesDiscovered.
            if(services == null || services.isEmpty())
                gatt.discoverServices();
            else
                servicesDiscovered();
        }
        else
            onDiscoveryError("Not connected");
    }

    @Override
    protected void setNotification(BleCharacteristic charac, boolean enable) {

       // The cast expects characteristics built by AndroidBleGattService. gatt is not checked
       // here, so this must only be called while connected.
       AndroidBleCharacteristic characteristic = (AndroidBleCharacteristic)charac;

        // Turning notifications on locally only routes incoming changes to
        // onCharacteristicChanged. The peripheral starts sending only after the descriptor write
        // below succeeds.
        if(!gatt.setCharacteristicNotification(characteristic.getCharacteristic(), enable))
        {
            onNotificationError("Failed to enable notification");
        }
        else {
            BluetoothGattDescriptor cccd = characteristic.getCharacteristic().getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

            if (cccd == null) {
                CJLog.logMsg("No config descriptor for %s", characteristic.getUuid());
                onNotificationError("No config descriptor");
            } else {
                cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // A false return means the write was not queued, so no onDescriptorWrite will
                // follow, and the error has to be reported here.
                if (!gatt.writeDescriptor(cccd)) {
                    CJLog.logMsg("Error writing descriptor for %s", characteristic.getUuid());
                    onNotificationError("Error writing descriptor");
                }
            }
        }
    }

    @Override
    protected void readCharacteristic(BleCharacteristic bleCharacteristic) {
        BluetoothGattCharacteristic characteristic = ((AndroidBleCharacteristic)bleCharacteristic).getCharacteristic();
        // A false return means the read never started; otherwise the value arrives in
        // onCharacteristicRead.
        if(!gatt.readCharacteristic(characteristic))
            onReadError("Error reading characteristic: " + bleCharacteristic.getUuid());
    }

    @Override
    protected void writeCharacteristic(BleCharacteristic bleCharacteristic, byte[] data) {
        BluetoothGattCharacteristic characteristic = ((AndroidBleCharacteristic)bleCharacteristic).getCharacteristic();
        // The value is set on the platform characteristic first, because writeCharacteristic sends
        // whatever that characteristic currently holds.
        characteristic.setValue(data);
        if(!gatt.writeCharacteristic(characteristic)) {
            onWriteError("Error writing characteristic: " + bleCharacteristic.getUuid());
        }
    }


    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     */
    private void refreshDeviceCache(BluetoothGatt gatt){
        // Looks up a public method named refresh by reflection. Any exception, such as the method
        // not existing, is logged and ignored, so connecting goes on.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null)
                refresh.invoke(gatt);
        }
        catch (Exception exception) {
            CJLog.logMsg("Exception refreshing BT cache: %s", exception.toString());
        }
    }

    @Override
    protected void requestMtu(final int mtu)
    {
        gatt.requestMtu(mtu);
    }

    @Override
    public boolean setPriority(Priority priority) {
        // the priority's ordinal is passed as the connection priority
        return gatt != null && gatt.requestConnectionPriority(priority.ordinal());
    }

    /**
     * Returns the cached instance for this address, updated with the given BluetoothDevice, or
     * else creates and caches a new one. The context is used only when the instance is first
     * created.
     */
    public static AndroidBleDevice getDevice(BluetoothDevice btDevice, Context context) {
       AndroidBleDevice dev;
       String address = btDevice.getAddress().toUpperCase();
       if(deviceMap.containsKey(address))
       {
           dev = deviceMap.get(address);
           dev.setDevice(btDevice);
       }
       else
       {
           dev = new AndroidBleDevice(btDevice, context);
           deviceMap.put(address, dev);
       }

       return dev;
    }


}
