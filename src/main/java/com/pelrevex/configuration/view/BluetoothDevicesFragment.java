/*
 * Scans for Bluetooth LE devices whose names mark them as supported controllers and lists them in
 * compare order. A tap connects through the activity's ConnectionService and opens the LA or MCU
 * configuration view. onResume fetches the default adapter and calls scanDevices, which first
 * drops any existing connection. onPause and onDemoModeEnabled stop the scan and discard the
 * callback, so the next scan builds a new one. In demo mode the list is swapped for a fixed
 * two-entry adapter, and a tap picks a device type without using the radio. The first service UUID
 * each device advertises is kept by address and handed to the connection when that device is
 * tapped.
 */
package com.pelrevex.configuration.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.PelreVexDeviceType;
import com.pelrevex.configuration.service.ConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fragment is its own comparator for the scan list.
 */
public class BluetoothDevicesFragment extends ListFragment implements Comparator<BluetoothDevice> {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Non-null only while a scan started here may be running. The same object must be passed to
     * stopScan to end that scan.
     */
    private ScanCallback deviceScanCallback;
    private ArrayAdapter<BluetoothDevice> listAdapter;
    private ArrayAdapter<String> demoListAdapter;
    private ArrayList<BluetoothDevice> listItems = new ArrayList<>();
    /**
     * Maps a device address to the first service UUID it advertised. Devices that advertised none
     * have no entry.
     */
    private Map<String, UUID> devicesUuids = new HashMap<>();
    private ArrayList<String> demoListItems = new ArrayList<>();

    /**
     * The first two markers are case-sensitive name prefixes. The last two are matched
     * case-insensitively anywhere in the name, and they also decide the device type on a tap.
     */
    private final String testDeviceNamePrefix = "Pelrevex";
    private final String ezSerialDeviceNamePrefix = "EZ-Serial";
    private final String laDeviceNameIndicator = "gotrackla";
    public final static String mcuDeviceNameIndicator = "gotrackmcu";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), 0, listItems) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
                }

                BluetoothDevice device = listItems.get(position);
                ((TextView) view.findViewById(R.id.deviceName)).setText(device.getName());
                ((TextView) view.findViewById(R.id.deviceAddress)).setText(device.getAddress());

                return view;
            }

            // Unlike the backup list, the real emptiness is reported, so the empty view can show
            // the scanning or Bluetooth-disabled text.
            @Override
            public boolean isEmpty() {
                return listItems.isEmpty();
            }
        };

        demoListAdapter = new ArrayAdapter<String>(getActivity(), 0, demoListItems) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
                }

                ((TextView) view.findViewById(R.id.deviceName)).setText(demoListItems.get(position));
                ((TextView) view.findViewById(R.id.deviceAddress)).setText("");

                return view;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        };

        // Permission is requested with request code 0. onRequestPermissionsResult restarts the
        // scan once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request for location access
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(null);
        getListView().addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.device_list_header, null, false), null, false);
        setEmptyText("");
        ((TextView) getListView().getEmptyView()).setTextSize(18);
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the empty text is blank and scanDevices returns at once.
        if (bluetoothAdapter == null)
            setEmptyText("");
        else
            setEmptyText(getString(!bluetoothAdapter.isEnabled() ? R.string.bluetooth_disabled : R.string.bluetooth_devices_scanning));

        ((MainActivity)getActivity()).disableDemoMode();
        ((MainActivity)getActivity()).enableMenuItems(false);

        // Runs on every resume, so coming back to this view drops the current connection and
        // rescans.
        scanDevices();
        ((MainActivity)getActivity()).setLiveViewMenuItemVisible(true);
        ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(true);
        ((VirtualControllerFragment)Views.VIRTUAL_CONTROLLER.getFragment()).stopSendingRequests();
        ((MainActivity)getActivity()).showEmergencyStop(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the result is checked, and only a grant of coarse location
        // starts a scan.
        if (grantResults.length > 0 && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            scanDevices();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (deviceScanCallback != null) {
            if (bluetoothLeScanner != null) {
                try {
                    // stopScan throws IllegalStateException when Bluetooth is off, and that is
                    // ignored here because there is nothing left to stop.
                    bluetoothLeScanner.stopScan(deviceScanCallback);
                } catch (IllegalStateException ignored) {
                }
            }
            // Clearing the callback makes the next scanDevices build a fresh one.
            deviceScanCallback = null;
        }
    }

    public void onDemoModeEnabled() {
        if (deviceScanCallback != null) {
            if (bluetoothLeScanner != null) {
                try {
                    bluetoothLeScanner.stopScan(deviceScanCallback);
                } catch (IllegalStateException ignored) {
                }
            }
            deviceScanCallback = null;
        }

        // The scan list is emptied before the demo adapter takes over.
        listItems.clear();
        listAdapter.notifyDataSetChanged();
        setListAdapter(demoListAdapter);

        demoListItems.clear();
        // With the header at position 0, "LA demo" sits at position 1 and "MCU demo" at 2, which
        // matches the position == 1 test in onListItemClick.
        demoListItems.add("LA demo");
        demoListItems.add("MCU demo");

        demoListAdapter.notifyDataSetChanged();
    }

    private void scanDevices() {
        if (bluetoothAdapter == null)
            return;

        // Disconnect if connections exist
        ((MainActivity)getActivity()).getConnectionService().disconnect();

        // Every scan starts from an empty list.
        listItems.clear();
        listAdapter.notifyDataSetChanged();

        // Scan Bluetooth LE devices
        if (deviceScanCallback == null) {
            // An existing callback is reused and started again. A callback is built only when none
            // is kept.
            deviceScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    result.getScanRecord().getBytes();

                    // The contains check uses BluetoothDevice equality by address, so repeated
                    // advertisements add a device once. Example names: "EZ-Serial 12" and
                    // "MyGoTrackLA" pass, while "ez-serial" and unnamed devices are skipped.
                    if (listItems.contains(result.getDevice()) ||
                            result.getDevice().getName() == null ||
                            !(result.getDevice().getName().startsWith(testDeviceNamePrefix) ||
                                    result.getDevice().getName().startsWith(ezSerialDeviceNamePrefix) ||
                                    result.getDevice().getName().toLowerCase().contains(laDeviceNameIndicator) ||
                                    result.getDevice().getName().toLowerCase().contains(mcuDeviceNameIndicator)))
                        return;

                    listItems.add(result.getDevice());
                    // The list is sorted again after each addition, so rows always appear in
                    // compare order.
                    Collections.sort(listItems, BluetoothDevicesFragment.this);
                    listAdapter.notifyDataSetChanged();

                    // Later results for a listed device return above, so the UUID comes from that
                    // device's first accepted advertisement, and only if that advertisement listed
                    // a service.
                    List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                    if (uuids != null && !uuids.isEmpty()) {
                        devicesUuids.put(result.getDevice().getAddress(), uuids.get(0).getUuid());
                    }
                }
            };
        }

        // getBluetoothLeScanner returns null when Bluetooth is off, and no scan starts then.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null)
            return;

        bluetoothLeScanner.startScan(deviceScanCallback);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!(getActivity() instanceof MainActivity))
            return;

        if (((MainActivity)getActivity()).isDemoMode()) {
            ((MainActivity)getActivity()).getConnectionService().connect();

            // Position 1 is "LA demo". Any other row is treated as MCU.
            if (position == 1) {
                ((MainActivity)getActivity()).setDeviceType(PelreVexDeviceType.LA);
                ((MainActivity)getActivity()).setLiveViewMenuItemVisible(true);
                ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(false);
                ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_LA);
            }
            else {
                ((MainActivity)getActivity()).setDeviceType(PelreVexDeviceType.MCU);
                ((MainActivity)getActivity()).setLiveViewMenuItemVisible(false);
                ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(true);
                ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_MCU);
            }

            ((MainActivity)getActivity()).enableMenuItems(true);
            ((MainActivity)getActivity()).restoreBackupFileIfOpened(true);
            return;
        }

        // Stop Bluetooth Scanner
        try {
            // Scanning stops before connecting.
            bluetoothLeScanner.stopScan(deviceScanCallback);
        }
        catch (IllegalStateException ignored) {}

        // This guard keeps position - 1 inside the list; the header at position 0 is not
        // clickable.
        if (listItems.size() < position)
            return;

        ConnectionService connectionService = ((MainActivity)getActivity()).getConnectionService();
        // position - 1 skips the header row.
        connectionService.setDevice(listItems.get(position - 1));
        // A device that advertised no service UUID has none; the connection then fails.
        UUID deviceUuid = devicesUuids.get(listItems.get(position - 1).getAddress());
        connectionService.setDeviceUuid(deviceUuid != null ? deviceUuid.toString() : null);
        connectionService.connect();

        // Unnamed devices go to the MCU view. For named devices, a name containing
        // laDeviceNameIndicator in any case selects LA. Every other name, including those
        // containing the MCU marker, selects MCU.
        if (listItems.get(position - 1).getName() == null) {
            ((MainActivity)getActivity()).setLiveViewMenuItemVisible(false);
            ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(true);
            ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_MCU);
            ((MainActivity)getActivity()).enableMenuItems(true);
            ((MainActivity)getActivity()).restoreBackupFileIfOpened(true);
            return;
        }

        // PelreVex device type is selected by bluetooth device name
        if (listItems.get(position - 1).getName().toLowerCase().contains(laDeviceNameIndicator)) {
            ((MainActivity)getActivity()).setDeviceType(PelreVexDeviceType.LA);
            ((MainActivity)getActivity()).setLiveViewMenuItemVisible(true);
            ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(false);
            ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_LA);
        }
        else if (listItems.get(position - 1).getName().toLowerCase().contains(mcuDeviceNameIndicator)) {
            ((MainActivity)getActivity()).setDeviceType(PelreVexDeviceType.MCU);
            ((MainActivity)getActivity()).setLiveViewMenuItemVisible(false);
            ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(true);
            ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_MCU);
        }
        else {
            ((MainActivity)getActivity()).setDeviceType(PelreVexDeviceType.MCU);
            ((MainActivity)getActivity()).setLiveViewMenuItemVisible(false);
            ((MainActivity)getActivity()).setVirtualControllerMenuItemVisible(true);
            ((MainActivity)getActivity()).launchFragment(Views.CONFIGURATION_MCU);
        }

        ((MainActivity)getActivity()).enableMenuItems(true);
        ((MainActivity)getActivity()).restoreBackupFileIfOpened(true);
    }

    /**
     * Named devices come first, ordered by name and then by address. Unnamed devices, or devices
     * with an empty name, come after them, ordered by address. Example: ("Arm", "B"), (no name,
     * "A"), ("Arm", "A") sorts to ("Arm", "A"), ("Arm", "B"), then (no name, "A").
     */
    @Override
    public int compare(BluetoothDevice a, BluetoothDevice b) {
        boolean aNamed = a.getName() != null && !a.getName().isEmpty();
        boolean bNamed = b.getName() != null && !b.getName().isEmpty();

        if (aNamed && bNamed) {
            int ret = a.getName().compareTo(b.getName());
            if (ret == 0)
                return a.getAddress().compareTo(b.getAddress());

            return ret;
        }
        if (aNamed)
            return -1;
        if (bNamed)
            return +1;

        return a.getAddress().compareTo(b.getAddress());
    }
}
