// Plays the phone for a run under Robolectric, which starts no bound service by itself: Bluetooth
// on or off, location access granted or not, the TagConfigService that Android would bind handed
// to bindService, then MainActivity started.
package com.drasarix.tag.igstagconfig.standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper

import com.drasarix.tag.igstagconfig.MainActivity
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

    /** Runs what the main thread has queued: broadcasts, posted events, layout. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
