/*
 * Scans for BLE devices and lets the user pick one. The scan callback adds a row for each address
 * it has not seen yet, and mAddresses holds those addresses in the same order as the adapter's
 * rows, so a tapped position maps back to its address. The scan starts in onCreate and stops in
 * onDestroy.
 */
package com.drasarix.tag.igstagconfig

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Lists each device that a scan finds once, by name and address. Picking one returns its address
 * as a String under BluetoothDevice.EXTRA_DEVICE with RESULT_OK; leaving returns RESULT_CANCELED.
 */
class DeviceListActivity : AppCompatActivity() {
    private val mScanner = BluetoothLeScannerCompat.getScanner()
    /**
     * Index i is the address shown in adapter row i. Both lists only grow, and only together.
     */
    private val mAddresses = mutableListOf<String>()
    private lateinit var mDeviceAdapter: ArrayAdapter<String>

    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            if (!mAddresses.contains(address)) {
                mAddresses.add(address)
                // The advertised name is used first and the device's cached name second. If both
                // are null, the row begins with the text "null".
                mDeviceAdapter.add("${result.scanRecord?.deviceName ?: result.device.name}\n$address")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        // Set before anything else, so that any exit other than a row tap reports a cancel.
        setResult(Activity.RESULT_CANCELED)

        mDeviceAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val deviceList = findViewById<ListView>(R.id.deviceList)
        deviceList.adapter = mDeviceAdapter
        deviceList.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, mAddresses[position]))
            finish()
        }
        mScanner.startScan(mScanCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        mScanner.stopScan(mScanCallback)
    }
}
