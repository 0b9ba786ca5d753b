// Plays the phone for a run under Robolectric, which starts no bound service by itself: Bluetooth
// on or off, location access granted or not, the TagConfigService that Android would bind handed
// to bindService, then MainActivity started.
package com.drasarix.tag.igstagconfig.standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper
import android.support.v7.widget.RecyclerView

import com.drasarix.tag.igstagconfig.MainActivity
import com.drasarix.tag.igstagconfig.R
import com.drasarix.tag.igstagconfig.RecycleBeaconAdapter
import com.drasarix.tag.igstagconfig.ble.TagConfigService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Phone {
    fun start(bluetoothOn: Boolean = true, locationGranted: Boolean = true): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        val service = Robolectric.setupService(TagConfigService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TagConfigService::class.java), service.onBind(null))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /** The scan list's rows as the screen shows them, each "mac (type) / rssi / message". */
    fun scanRows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.beaconList)
        val adapter = list.adapter as RecycleBeaconAdapter
        return (0 until adapter.itemCount).map { position ->
            val row = adapter.onCreateViewHolder(list, 0)
            adapter.onBindViewHolder(row, position)
            listOf(row.tvMac, row.tvRssi, row.tvMsg).joinToString(" / ") { it.text }
        }
    }

    /** Runs what the main thread has queued: broadcasts, posted events, layout. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
