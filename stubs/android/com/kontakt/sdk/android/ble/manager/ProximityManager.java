// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device):
// connects to a simulated radio that sees the devices in BEACONS_IN_RANGE. Each scan reports those
// devices to the listener of their kind; disconnecting, or Bluetooth turned off, ends the scan.
package com.kontakt.sdk.android.ble.manager;

import android.bluetooth.BluetoothAdapter;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityManager {

    /** The iBeacon and Eddystone devices that the radio sees. */
    public static final List<Object> BEACONS_IN_RANGE = new CopyOnWriteArrayList<>();

    private final Configuration configuration = new Configuration();
    private IBeaconListener iBeaconListener;
    private EddystoneListener eddystoneListener;
    private ScanStatusListener scanStatusListener;
    private boolean connected;
    private boolean scanning;

    ProximityManager() {
    }

    public Configuration configuration() {
        return configuration;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public void setEddystoneListener(EddystoneListener listener) {
        eddystoneListener = listener;
    }

    public void setScanStatusListener(ScanStatusListener listener) {
        scanStatusListener = listener;
    }

    public void connect(OnServiceReadyListener listener) {
        connected = true;
        // The callback runs at once, before connect returns. The real SDK first binds its scanning
        // service and calls back later.
        listener.onServiceReady();
    }

    public void startScanning() {
        if (!connected || scanning) {
            return;
        }
        scanning = true;
        scanStatusListener.onScanStart();
        for (Object device : BEACONS_IN_RANGE) {
            if (!scanning) {
                return;
            }
            if (device instanceof IBeaconDevice) {
                // The region and namespace are always null here.
                iBeaconListener.onIBeaconDiscovered((IBeaconDevice) device, null);
            } else if (device instanceof IEddystoneDevice) {
                eddystoneListener.onEddystoneDiscovered((IEddystoneDevice) device, null);
            }
            if (scanning && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                scanning = false;
                scanStatusListener.onScanStop();
            }
        }
    }

    public void disconnect() {
        connected = false;
        if (scanning) {
            scanning = false;
            scanStatusListener.onScanStop();
        }
    }

    /** The scan settings; this radio scans the same way whatever they are. */
    public static class Configuration {
        public Configuration scanPeriod(ScanPeriod period) {
            return this;
        }

        public Configuration scanMode(ScanMode mode) {
            return this;
        }
    }
}
