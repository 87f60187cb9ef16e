/*
 * Builds two parallel lists from the adapter's bonded devices: the device objects and their
 * "name\naddress" labels. A list position therefore picks the matching device, and that device is
 * the only thing handed on, as the "device" extra.
 */
package com.cc.ccdtdiagapp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

import java.util.ArrayList;

/**
 * Lists the bonded Bluetooth devices. A tap starts CCDTReqAndRespManager for that device, which opens HomePage
 * once the link is up.
 */
public class ConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        ListView deviceList = findViewById(R.id.deviceList);
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // If reading the bonded devices fails, the failure is logged and the list shows whatever
        // was added before it, possibly nothing.
        try {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onCreate - ConnectActivity", CCDTDiagApp.getAppContext());
        }
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position indexes devices directly, which holds because names and devices are filled in
        // the same loop and in the same order.
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, CCDTReqAndRespManager.class);
            intent.putExtra("device", devices.get(position));
            startService(intent);
        });
    }
}
