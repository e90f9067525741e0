/*
 * Shows a pickable list of Bluetooth devices. onCreate fills the list with the bonded devices and
 * registers a receiver that appends each device a discovery run reports. The scan button starts
 * that discovery and shows the scanning label until the finished broadcast hides it. The devices
 * list backs the ArrayAdapter, and addDevice is the only place that grows it, skipping nulls and
 * repeats. A tap cancels discovery and hands the device back.
 */
package com.app.llavedigital.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.app.llavedigital.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded devices and those a scan finds. A tap returns the device's name and address
 * under SELECTED_DEVICE_NAME and SELECTED_DEVICE_ADDRESS with RESULT_OK.
 */
@SuppressLint("MissingPermission")
public class DeviceListActivity extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Backing list of the adapter; rows and item clicks both index it by the same position, so
     * they always agree on which device a row is.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> adapter;
    private TextView tvScanning;

    /**
     * Handles the two actions the filter in onCreate registers: a found device is added, and the
     * end of discovery hides the scanning label.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The extra may be null; addDevice drops it then.
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                tvScanning.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        tvScanning = findViewById(R.id.tvScanning);
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Rows are built by hand instead of the adapter's default toString text; a device with no
        // name shows the label "Dispositivo".
        adapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.list_item_device, devices) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses the recycled row when the ListView offers one, otherwise inflates a new
                // one.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_device, parent, false);
                BluetoothDevice device = devices.get(position);
                ((TextView) view.findViewById(R.id.tvDeviceName))
                        .setText(device.getName() != null ? device.getName() : "Dispositivo");
                ((TextView) view.findViewById(R.id.tvDeviceAddress)).setText(device.getAddress());
                return view;
            }
        };
        ListView listViewDevices = findViewById(R.id.listViewDevices);
        listViewDevices.setAdapter(adapter);
        listViewDevices.setOnItemClickListener((parent, view, position, id) -> selectDevice(devices.get(position)));

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan button can start discovery, so no found device is missed;
        // paired with the unregister in onDestroy.
        registerReceiver(receiver, filter);

        findViewById(R.id.btnScan).setOnClickListener(v -> {
            tvScanning.setVisibility(View.VISIBLE);
            bluetoothAdapter.startDiscovery();
        });
        // Bonded devices go in first, so they head the list; a scan hit for one of them is skipped
        // by addDevice.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice equality, which compares addresses, so a device found
        // twice, or both bonded and found, appears once.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            adapter.notifyDataSetChanged();
        }
    }

    private void selectDevice(BluetoothDevice device) {
        // Stops a scan that may still be running before the activity closes.
        bluetoothAdapter.cancelDiscovery();
        Intent result = new Intent();
        // getName may be null here; unlike the row, the result gets no placeholder.
        result.putExtra("SELECTED_DEVICE_NAME", device.getName());
        result.putExtra("SELECTED_DEVICE_ADDRESS", device.getAddress());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
