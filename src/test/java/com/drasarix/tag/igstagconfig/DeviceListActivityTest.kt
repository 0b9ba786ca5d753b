/*
 * Checks that DeviceListActivity reports a cancel and stops its scan when it is left without a
 * pick.
 */
package com.drasarix.tag.igstagconfig

import android.app.Activity
import android.bluetooth.BluetoothAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {

    @Test
    fun leavingWithoutAPickCancelsAndStopsScanning() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The platform scanner is only available with the adapter on, so it is enabled before the
        // activity starts its scan.
        shadowOf(adapter).setEnabled(true)
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java).setup()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // startScan in onCreate leaves one callback with the scanner.
        assertEquals(1, scanner.scanCallbacks.size)

        picker.get().onBackPressed()
        // stopScan in onDestroy is what empties the callback list checked below.
        picker.pause().stop().destroy()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).resultCode)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
