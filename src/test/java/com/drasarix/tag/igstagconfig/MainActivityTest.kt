/*
 * Starts MainActivity with Bluetooth off and location not granted and checks the toolbar and tab
 * titles. It then walks through the enable request and the location permission request. The test
 * ends by cancelling the enable request, which finishes the activity.
 */
package com.drasarix.tag.igstagconfig

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.TextView

import com.drasarix.tag.igstagconfig.standin.Phone
import com.drasarix.tag.igstagconfig.view.SlidingTabLayout

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTabsAsksForLocationAndBluetooth() {
        // Both conditions off, so start has to ask for each.
        val phone = Phone.start(bluetoothOn = false, locationGranted = false)
        val activity = phone.get()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Tag Config", toolbar.title)
        assertEquals("(0.9.7)", toolbar.subtitle)
        // Child 0 of SlidingTabLayout is its tab strip, with one TextView per page.
        val strip = activity.findViewById<SlidingTabLayout>(R.id.sliding_tabs).getChildAt(0) as LinearLayout
        val titles = (0 until strip.childCount).map { (strip.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("iBS01 Beacon Scan", "Settings", "Beacon Mode"), titles)

        // The enable request is started for a result during start.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)

        // The permission request is checked only after the latest dialog is dismissed and the
        // looper idles.
        ShadowDialog.getLatestDialog().dismiss()
        Phone.idle()
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A request the user cancels answers with empty arrays: access was not granted.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A cancelled enable request finishes the activity. After destroy, it is no longer an
        // EventBus subscriber.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        phone.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(activity))
    }
}
