/*
 * Robolectric tests of MainActivity's scan page. They cover the scan button, one decoded row per
 * advertising tag, updates in place, the RSSI filter, pull-to-refresh and BeaconAdapter's
 * clearing. Each test starts its own Phone, has tags advertise, calls Phone.idle, and reads the
 * rows back through Phone.scanRows.
 */
package com.drasarix.tag.igstagconfig

import android.support.v4.widget.SwipeRefreshLayout
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import com.drasarix.tag.igstagconfig.models.Tag
import com.drasarix.tag.igstagconfig.standin.Phone
import com.drasarix.tag.igstagconfig.standin.StandInTag
import com.drasarix.tag.igstagconfig.standin.StandInTag.Companion.bytes

import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconScanFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity.
     */
    private val phone = Phone.start()
    private val activity = phone.get()

    // Fragments stay registered with EventBus until their activity is destroyed.
    @After
    fun stop() {
        phone.pause().stop().destroy()
    }

    /**
     * Each tag advertises one manufacturer data entry under company. rssi defaults to -60, the
     * value every expected row shows.
     */
    private fun tag(mac: String, name: String, company: Int, data: ByteArray, rssi: Int = -60) =
        StandInTag(mac, name, name, mapOf(company to data), rssi)

    /**
     * Every tag advertises before a single Phone.idle, so rows are checked after all of them are
     * handled.
     */
    private fun scan(vararg tags: StandInTag) {
        tags.forEach { it.advertise() }
        Phone.idle()
    }

    @Test
    fun scanListsOneRowPerTagDecodedByFamily() {
        // Kept in a variable so the same tag can advertise again below.
        val ibs01t = tag("C0:00:00:00:00:02", "iBS01T", 0x59, bytes(0x80, 0xBC, 0x2C, 0x01, 0x00, 0xC4, 0x09, 0x37, 0x00, 0, 0, 0x05))
        val tags = arrayOf(
            tag("C0:00:00:00:00:01", "iBS01", 0x59, bytes(0x80, 0xBC, 0x2C, 0x01, 0x02, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0x03)),
            ibs01t,
            tag("C0:00:00:00:00:03", "iBS01G", 0x59, bytes(0x80, 0xBC, 0x2C, 0x01, 0x04, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0x06)),
            tag("C0:00:00:00:00:04", "iBS01RG", 0x59, bytes(0x81, 0xBC, 0x23, 0x81,
                1, 0, 0xFF, 0xFF, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0)),
            tag("C0:00:00:00:00:05", "iBS02IR", 0x0D, bytes(0x83, 0xBC, 0x18, 0x01, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0x02)),
            tag("C0:00:00:00:00:06", "iRS02", 0x0D, bytes(0x83, 0xBC, 0x2C, 0x01, 0x00, 0xFA, 0x00, 0x30, 0x00, 0, 0, 0x20)),
            tag("C0:00:00:00:00:07", "iBS02H-RS", 0x0D, bytes(0x82, 0xBC, 0x2C, 0x01, 0x04, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0x04)),
            tag("C0:00:00:00:00:08", "iBS03RG", 0x0D, bytes(0x81, 0xBC, 0x2C, 0xF1,
                0xF6, 0xFF, 0, 0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
            tag("C0:00:00:00:00:09", "iBS04i", 0x4C, bytes(0x02, 0x15,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0x00, 0x01, 0xFF, 0xFE, 0xC5)),
            tag("C0:00:00:00:00:0A", "BeeHive", 0x0D, bytes(0x84, 0xBC, 0x2C, 0x01, 0x00, 0x10, 0x00, 0xFF, 0xFF)),
            tag("C0:00:00:00:00:0B", "Lamp", 0x59, bytes(0x40, 0xBC, 0x40, 0x01, 0x01)))
        val button = activity.findViewById<Button>(R.id.btnScan)
        // The button toggles both scanning and its own label.
        button.performClick()
        assertEquals("Stop scan", button.text.toString())
        scan(*tags)

        // Rows appear in advertisement order, one per MAC. Each row shows the address, name and
        // RSSI, followed by the fields decoded for that tag's family.
        assertEquals(listOf(
            "C0:00:00:00:00:01 (iBS01) / -60 dBm / Batt: 3.0V Event: 02",
            "C0:00:00:00:00:02 (iBS01T) / -60 dBm / Batt: 3.0V Event: 00 Temp: 25.0°C RH: 55%",
            "C0:00:00:00:00:03 (iBS01G) / -60 dBm / Batt: 3.0V Event: 04",
            "C0:00:00:00:00:04 (iBS01RG) / -60 dBm / Batt: 2.91V Act: 8 Accels: (1, -1, 2) (3, 4, 5) (6,7,8)",
            "C0:00:00:00:00:05 (iBS02IR) / -60 dBm / Batt: 2.8V Event: 01",
            "C0:00:00:00:00:06 (iRS02) / -60 dBm / Batt: 3.0V Event: 00 Temp: 2.5°C RH: 48%",
            "C0:00:00:00:00:07 (iBS02H-RS) / -60 dBm / Batt: 3.0V Event: 04",
            "C0:00:00:00:00:08 (iBS03RG) / -60 dBm / Batt: 3.0V Act: 15 Accels: (-10, 0, 10) (0, 0, 0) (0,0,0)",
            "C0:00:00:00:00:09 (iBS04i Config) / -60 dBm / 0215" + "0102030405060708090A0B0C0D0E0F10" + "0001FFFEC5" +
                "\nUUID: 0102030405060708090A0B0C0D0E0F10 Major: 1 Minor: 65534 Meas Tx:-59",
            "C0:00:00:00:00:0A (BeeHive) / -60 dBm / Batt: 3.0V Event: 00 Hi:16 Lo:-1",
            "C0:00:00:00:00:0B (Tool Lamp) / -60 dBm / Batt: 3.2V Event: 01"), Phone.scanRows(activity))

        // A later advertisement from the same tag updates its row in place.
        ibs01t.manufacturerData = mapOf(0x59 to bytes(0x80, 0xBC, 0x2C, 0x01, 0x00, 0x28, 0x0A, 0x37, 0x00, 0, 0, 0x05))
        // Same MAC with a new payload: the count stays at 11 and only row 1 changes.
        scan(ibs01t)
        assertEquals(11, Phone.scanRows(activity).size)
        assertEquals("C0:00:00:00:00:02 (iBS01T) / -60 dBm / Batt: 3.0V Event: 00 Temp: 26.0°C RH: 55%", Phone.scanRows(activity)[1])

        // Stop keeps the rows and takes no more.
        button.performClick()
        assertEquals("Start scan", button.text.toString())
        // A tag never seen before, advertising after stop, adds no row.
        scan(tag("C0:00:00:00:00:0C", "Lamp", 0x59, bytes(0x40, 0xBC, 0x40, 0x01, 0x01)))
        assertEquals(11, Phone.scanRows(activity).size)
    }

    @Test
    fun rssiFilterDropsWeakerTags() {
        val lamp = bytes(0x40, 0xBC, 0x40, 0x01, 0x01)
        // Progress 40 shows as a threshold of -60.
        activity.findViewById<SeekBar>(R.id.rssiSeekBar).progress = 40
        assertEquals("RSSI: -60", activity.findViewById<TextView>(R.id.tvRssiFilter).text.toString())

        activity.findViewById<Button>(R.id.btnScan).performClick()
        // These three straddle the threshold. -61 is dropped, while -60, equal to it, and -45 are
        // kept, so the filter is inclusive.
        scan(tag("C0:00:00:00:00:01", "Lamp", 0x59, lamp, rssi = -61),
            tag("C0:00:00:00:00:02", "Lamp", 0x59, lamp, rssi = -60),
            tag("C0:00:00:00:00:03", "Lamp", 0x59, lamp, rssi = -45))
        // 17 characters is the length of a MAC written as six hex pairs with colons.
        assertEquals(listOf("C0:00:00:00:00:02", "C0:00:00:00:00:03"), Phone.scanRows(activity).map { it.substring(0, 17) })
    }

    @Test
    fun pullToRefreshEmptiesTheList() {
        activity.findViewById<Button>(R.id.btnScan).performClick()
        scan(tag("C0:00:00:00:00:01", "Lamp", 0x59, bytes(0x40, 0xBC, 0x40, 0x01, 0x01)))
        assertEquals(1, Phone.scanRows(activity).size)

        // A pull ends in the layout calling its listener once the spinner has animated into
        // place; Robolectric draws no frames, so the test calls it as the layout would.
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Reads the layout's private listener by reflection. If the support library renames the
        // field, getDeclaredField throws NoSuchFieldException and the test fails.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        assertEquals(0, Phone.scanRows(activity).size)
    }

    @Test
    fun listViewAdapterTellsItsListWhenCleared() {
        // Tested on its own ListView, away from the scan page.
        val adapter = BeaconAdapter(activity)
        val list = ListView(activity)
        list.adapter = adapter
        adapter.addItem(Tag("C0:00:00:00:00:01", -60, "Tool Lamp", Date(), bytes(0x40)))
        // Measuring and laying out make the ListView create its row views. childCount counts those
        // views, not the adapter's items.
        list.measure(0, 0)
        list.layout(0, 0, 400, 400)
        assertEquals(1, list.childCount)

        adapter.clear()
        // A list that was not told goes on showing the cleared row.
        list.measure(0, 0)
        list.layout(0, 0, 400, 400)
        assertEquals(0, list.childCount)
    }
}
