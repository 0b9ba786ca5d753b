/*
 * Each test connects a tag through the Config menu and the DeviceListActivity picker. It then
 * works the Settings and Beacon Mode pages and the menu items, and checks either what the form
 * shows or the bytes the tag holds. Those bytes come from tag.value for a characteristic and
 * tag.commandState for a command. The helpers find views through the first BeaconConfigFragment or
 * BeaconModeFragment, and each UI step is followed by Phone.idle before anything is checked.
 */
package com.drasarix.tag.igstagconfig

import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import com.drasarix.tag.igstagconfig.ble.TagConfigService
import com.drasarix.tag.igstagconfig.standin.Phone
import com.drasarix.tag.igstagconfig.standin.StandInTag
import com.drasarix.tag.igstagconfig.standin.StandInTag.Companion.bytes
import com.drasarix.tag.igstagconfig.view.SlidingTabLayout
import com.satsuware.usefulviews.LabelledSpinner

import java.time.Duration

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The configuration jobs, driven through MainActivity and its pages as a person would, against a
 * stand-in tag.
 */
@RunWith(RobolectricTestRunner::class)
class TagConfigTest {
    private val phone = Phone.start()
    private val activity = phone.get()

    // Fragments stay registered with EventBus until their activity is destroyed.
    @After
    fun stop() {
        phone.pause().stop().destroy()
    }

    /**
     * Every tag advertises the same manufacturer data; only the model and the name built from it
     * differ. The tests rely on the model to decide which fields and menu items appear.
     */
    private fun tag(model: String, mac: String = MAC) =
        StandInTag(mac, "Tag $model", model, mapOf(0x59 to bytes(0x40, 0xBC, 0x2C, 0x01, 0)))

    /** Config, then the tag in the picker; returns what the picker listed. */
    private fun connect(tag: StandInTag): List<String> {
        // The Config item starts the picker for a result. Robolectric does not launch it, so the
        // test builds the picker from that same intent and feeds its result back by hand.
        menu(R.id.action_config)
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java, request.intent).setup().get()
        // Advertising twice exercises the picker's check by address: the list still gets one row.
        tag.advertise()
        tag.advertise()
        Phone.idle()
        val list = picker.findViewById<ListView>(R.id.deviceList)
        val listed = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Clicking the only row sets RESULT_OK with its address.
        shadowOf(list).performItemClick(0)
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Phone.idle()
        return listed
    }

    private fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        Phone.idle()
    }

    private fun menuItem(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * first() throws NoSuchElementException if no settings fragment is attached.
     */
    private fun settingsPage() = activity.supportFragmentManager.fragments.filterIsInstance<BeaconConfigFragment>().first()

    /**
     * requireView throws IllegalStateException if the fragment has no view at that moment.
     */
    private fun <T : View> settings(id: Int): T = settingsPage().requireView().findViewById(id)

    private fun <T : View> beaconMode(id: Int): T =
        activity.supportFragmentManager.fragments.filterIsInstance<BeaconModeFragment>().first().requireView().findViewById(id)

    private fun text(id: Int) = settings<TextView>(id).text.toString()

    private fun shown(id: Int) = settings<View>(id).visibility == View.VISIBLE

    private fun type(id: Int, text: String) = settings<EditText>(id).setText(text)

    /**
     * Assumes the spinner's items follow the string array's order.
     */
    private fun choice(id: Int, labels: Int) = activity.resources.getStringArray(labels)[settings<Spinner>(id).selectedItemPosition]

    private fun choose(id: Int, labels: Int, label: String) {
        // The label must be in the array; indexOf gives -1 otherwise.
        settings<Spinner>(id).setSelection(activity.resources.getStringArray(labels).indexOf(label))
        Phone.idle()
    }

    /**
     * Child 0 is SlidingTabLayout's tab strip, and clicking tab i sets the pager to page i.
     */
    private fun page(position: Int) {
        (activity.findViewById<SlidingTabLayout>(R.id.sliding_tabs).getChildAt(0) as ViewGroup).getChildAt(position).performClick()
        Phone.idle()
    }

    private fun save() {
        settings<Button>(R.id.btnSave).performClick()
        Phone.idle()
    }

    @Test
    fun connectShowsTheTagInSettingsWithItsMenu() {
        val tag = tag("iBS01G")
        // Two advertisements give one row, with name and MAC on separate lines.
        assertEquals(listOf("Tag iBS01G\n$MAC"), connect(tag))

        assertTrue(tag.connected)
        assertTrue(ShadowToast.showedToast("Connected"))
        assertTrue(ShadowToast.showedToast("Ready"))
        assertEquals("Tag iBS01G -- Ready", text(R.id.devName))
        assertEquals("iBS01G@1.0.0", text(R.id.devFwVer))
        assertEquals("Disconnect", menuItem(R.id.action_config).title)
        // This model gets the accelerometer items but neither the heater item nor the IR items.
        assertTrue(menuItem(R.id.action_report_on).isVisible)
        assertTrue(menuItem(R.id.action_calib).isVisible)
        assertFalse(menuItem(R.id.action_heater_start).isVisible)
        assertFalse(menuItem(R.id.action_ir_report_on).isVisible)
    }

    @Test
    fun disconnectFromTheSameMenuItem() {
        val tag = tag("iBS02")
        connect(tag)
        // The same menu item now reads Disconnect, so a second click disconnects.
        menu(R.id.action_config)

        assertFalse(tag.connected)
        assertTrue(ShadowToast.showedToast("Disconnected"))
        // Once disconnected, only the status remains in the device name.
        assertEquals(" -- Disconnected", text(R.id.devName))
        assertEquals("Config", menuItem(R.id.action_config).title)
        assertFalse(menuItem(R.id.action_ir_report_on).isVisible)
    }

    @Test
    fun getConfigFillsEachFieldFromTheTag() {
        val tag = tag("iBS02")
        connect(tag)
        assertEquals("High", choice(R.id.txPower, R.array.ibs02_tx_pwr_mode_list))
        assertEquals("1 s", choice(R.id.advInterval, R.array.ibs02_adv_interval_list))
        assertEquals("0", text(R.id.userData))
        assertEquals("100", text(R.id.irThreshhold))
        assertEquals("5 Hz", choice(R.id.irSampleRate, R.array.ibs02ir_samplerate_list))
        assertEquals("Medium", choice(R.id.irPower, R.array.ibs02ir_power_list))
        assertEquals("IR: 0", text(R.id.devMsg))
        assertTrue(shown(R.id.userDataContainer) && shown(R.id.irPower))
        assertFalse(shown(R.id.loraJoinMode) || shown(R.id.okeyUuidContainer) || shown(R.id.beeThreshholdHiContainer))

        // 2C 01 little-endian is 300. The form shows it only after Get Config reads the tag again.
        tag.update(TagConfigService.IBS02_CONFIG_PROX_THRESHHOLD_UUID, bytes(0x2C, 0x01))
        menu(R.id.action_get_config)
        assertEquals("300", text(R.id.irThreshhold))

        tag.update(TagConfigService.IBS02_CONFIG_USER_DATA_UUID, bytes(7, 0))
        // Cancel also rereads the tag, so 07 00 becomes 7.
        settings<Button>(R.id.btnCancel).performClick()
        Phone.idle()
        assertEquals("7", text(R.id.userData))
    }

    @Test
    fun saveWritesEachShownSettingThenReadsBack() {
        val tag = tag("iBS02")
        connect(tag)
        choose(R.id.txPower, R.array.ibs02_tx_pwr_mode_list, "Max")
        choose(R.id.advInterval, R.array.ibs02_adv_interval_list, "2 s")
        choose(R.id.irSampleRate, R.array.ibs02ir_samplerate_list, "10 Hz")
        choose(R.id.irPower, R.array.ibs02ir_power_list, "Low")
        type(R.id.userData, "12345")
        type(R.id.irThreshhold, "250")
        // Save writes only the fields this model shows. The checks pair each field with its
        // characteristic's bytes.
        save()

        assertTrue(ShadowToast.showedToast("Saved"))
        assertArrayEquals(bytes(3), tag.value(TagConfigService.IBS02_CONFIG_TX_PWR_MODE_UUID))
        assertArrayEquals(bytes(0x80, 0x0C), tag.value(TagConfigService.IBS02_CONFIG_ADV_PERIOD_UUID))
        // 12345 is 0x3039, stored low byte first as 39 30.
        assertArrayEquals(bytes(0x39, 0x30), tag.value(TagConfigService.IBS02_CONFIG_USER_DATA_UUID))
        assertArrayEquals(bytes(250, 0), tag.value(TagConfigService.IBS02_CONFIG_PROX_THRESHHOLD_UUID))
        assertArrayEquals(bytes(10), tag.value(TagConfigService.IBS02_CONFIG_PROX_SAMPLERATE_UUID))
        assertArrayEquals(bytes(0), tag.value(TagConfigService.IBS02_CONFIG_PROX_POWER_UUID))

        // The form is read back from the tag 1 s later.
        tag.update(TagConfigService.IBS02_CONFIG_USER_DATA_UUID, bytes(99, 0))
        // At 999 ms the form still shows the typed value; the reread lands at exactly 1000 ms.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(999))
        assertEquals("12345", text(R.id.userData))
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1))
        assertEquals("99", text(R.id.userData))
        assertEquals("Max", choice(R.id.txPower, R.array.ibs02_tx_pwr_mode_list))
        assertEquals("2 s", choice(R.id.advInterval, R.array.ibs02_adv_interval_list))
    }

    @Test
    fun setDefaultResetsTheTagAndReadsItBack() {
        val tag = tag("iBS01G")
        // Read high byte first, 00 07 is 7.
        tag.commandState[MainActivity.CMD_BEACON_USER_DATA] = bytes(0, 7)
        connect(tag)
        assertEquals("7", text(R.id.userData))

        menu(R.id.action_set_default)
        assertTrue(ShadowToast.showedToast("Set Default"))
        // After Set Default, the tag's user data is back to zero and the form has already been
        // read again, without Get Config.
        assertArrayEquals(bytes(0, 0), tag.commandState[MainActivity.CMD_BEACON_USER_DATA])
        assertEquals("0", text(R.id.userData))
    }

    @Test
    fun accelReportAndCalibrationCommands() {
        val tag = tag("iBS01G")
        // The tag's answer to the report command is set before connecting. After report-on, its
        // three values show in devMsg.
        tag.commandState[MainActivity.CMD_ACCEL_REPORT] = bytes(0xFF, 0xFB, 0, 10, 0x03, 0xE8)
        connect(tag)

        menu(R.id.action_report_on)
        assertArrayEquals(bytes(1), tag.commandState[MainActivity.CMD_ACCEL_REPORT_ONOFF])
        assertEquals("AX: -5 \nAY: 10 \nAZ: 1000", text(R.id.devMsg))
        menu(R.id.action_report_off)
        assertArrayEquals(bytes(0), tag.commandState[MainActivity.CMD_ACCEL_REPORT_ONOFF])
        menu(R.id.action_calib)
        assertArrayEquals(bytes(1), tag.commandState[MainActivity.CMD_ACCEL_CALIB_ONOFF])
        menu(R.id.action_uncalib)
        assertArrayEquals(bytes(0), tag.commandState[MainActivity.CMD_ACCEL_CALIB_ONOFF])
    }

    @Test
    fun irReportOnOffAndPoll() {
        val tag = tag("iBS02")
        connect(tag)
        assertTrue(menuItem(R.id.action_ir_report_poll_on).isVisible)

        menu(R.id.action_ir_report_on)
        // Report-on subscribes to notifications instead of reading.
        assertTrue(tag.notifying(TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID))
        tag.update(TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID, bytes(42, 0))
        Phone.idle()
        assertEquals("IR: 42", text(R.id.devMsg))

        menu(R.id.action_ir_report_off)
        // 2B 01 is 299. With notifications off, it does not reach the form.
        tag.update(TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID, bytes(0x2B, 0x01))
        Phone.idle()
        assertEquals("IR: 42", text(R.id.devMsg))

        menu(R.id.action_ir_report_poll_on)
        // Polling reads the characteristic once and shows the 299 set above.
        assertEquals("IR: 299", text(R.id.devMsg))
    }

    @Test
    fun heaterStartsForItsDefaultDuration() {
        val tag = tag("iBS01T")
        connect(tag)
        assertTrue(menuItem(R.id.action_heater_start).isVisible)

        menu(R.id.action_heater_start)
        // 03 84 is 900 big-endian, the value sent when no duration is typed.
        assertArrayEquals(bytes(0x03, 0x84), tag.commandState[MainActivity.CMD_HEATER_START])
    }

    @Test
    fun beaconModePageShowsAndSavesModeAndEddystoneUid() {
        val tag = tag("iBS01")
        connect(tag)
        page(2)
        menu(R.id.action_get_config)
        // Before any change, the tag reports mode position 0 and the Eddystone values shown.
        assertEquals(0, beaconMode<LabelledSpinner>(R.id.beaconMode).spinner.selectedItemPosition)
        assertEquals("112233445566778899AA", beaconMode<EditText>(R.id.edNamespace).text.toString())
        assertEquals("000000000001", beaconMode<EditText>(R.id.edInstance).text.toString())
        assertEquals("-20", beaconMode<EditText>(R.id.edTxRefEddy).text.toString())

        beaconMode<LabelledSpinner>(R.id.beaconMode).setSelection(2)
        beaconMode<EditText>(R.id.edNamespace).setText("00112233445566778899")
        beaconMode<EditText>(R.id.edInstance).setText("A1A2A3A4A5A6")
        beaconMode<EditText>(R.id.edTxRefEddy).setText("-30")
        beaconMode<Button>(R.id.btnSave).performClick()
        Phone.idle()
        // Ten namespace bytes parsed from the 20 hex digits and sent unchanged.
        assertArrayEquals(bytes(0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99), tag.commandState[MainActivity.CMD_EDDY_NAMESPACE])
        // Six instance bytes plus the reference power; -30 as one byte is E2.
        assertArrayEquals(bytes(0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xE2), tag.commandState[MainActivity.CMD_EDDY_INSTANCE])
        assertArrayEquals(bytes(1, 0, 2), tag.commandState[MainActivity.CMD_BEACON_MODE])

        // Emptying a field first shows that Get Config refills it from the tag.
        beaconMode<EditText>(R.id.edInstance).setText("")
        menu(R.id.action_get_config)
        assertEquals(2, beaconMode<LabelledSpinner>(R.id.beaconMode).spinner.selectedItemPosition)
        assertEquals("A1A2A3A4A5A6", beaconMode<EditText>(R.id.edInstance).text.toString())
    }

    @Test
    fun pagesWithoutTheirViewLeaveTheTagsEventsUntilItIsBack() {
        val failures = mutableListOf<Throwable>()
        // EventBus posts a SubscriberExceptionEvent when a subscriber method throws. Collecting
        // those events turns a page's swallowed exception into a test failure.
        val watcher = object {
            @Subscribe
            fun onEvent(ev: SubscriberExceptionEvent) {
                failures += ev.throwable
            }
        }
        EventBus.getDefault().register(watcher)
        try {
            connect(tag("iBS01"))
            // Two pages away from the scan page, the Beacon Mode page loses its view.
            page(2)
            page(0)
            val settings = settingsPage()
            // commitNow detaches the page at once, so the settings page has no view when the
            // answers to Get Config arrive.
            activity.supportFragmentManager.beginTransaction().detach(settings).commitNow()
            menu(R.id.action_get_config)
            // No subscriber threw while the view was gone.
            assertEquals(listOf<Throwable>(), failures)

            // Once the settings page is reattached and the Beacon Mode page is back, a new Get
            // Config fills both pages.
            activity.supportFragmentManager.beginTransaction().attach(settings).commitNow()
            page(2)
            menu(R.id.action_get_config)
            assertEquals("0", text(R.id.userData))
            assertEquals("112233445566778899AA", beaconMode<EditText>(R.id.edNamespace).text.toString())
        } finally {
            // The default EventBus is shared by the whole process, so the watcher must not outlive
            // the test.
            EventBus.getDefault().unregister(watcher)
        }
    }

    @Test
    fun commandTagReadsAndSavesThroughCommandPackets() {
        val tag = tag("iBS01")
        connect(tag)
        // This model answers through command packets, and its fields use the command form's label
        // lists.
        assertEquals("0 dBm", choice(R.id.txPower, R.array.tx_pwr_list))
        assertEquals("1 s", choice(R.id.advInterval, R.array.adv_interval_list))
        assertEquals("0", text(R.id.userData))

        choose(R.id.txPower, R.array.tx_pwr_list, "-4 dBm")
        choose(R.id.advInterval, R.array.adv_interval_list, "500 ms")
        type(R.id.userData, "513")
        save()
        // -4 dBm goes as FC and the interval as 01 F4 (500), following setAdvInterval's command
        // layout.
        assertArrayEquals(bytes(0xFC, 0x01, 0xF4, 0, 0), tag.commandState[MainActivity.CMD_ADV_INTERVAL])
        // 513 big-endian is 02 01.
        assertArrayEquals(bytes(0x02, 0x01), tag.commandState[MainActivity.CMD_BEACON_USER_DATA])

        type(R.id.userData, "")
        save()
        // An empty user data field is rejected, and the toast says that not every setting was
        // saved.
        assertTrue(ShadowToast.showedToast("Invalid value: not all settings were saved"))
    }

    @Test
    fun responsesOfAnotherLengthAreDropped() {
        val tag = tag("iBS01")
        connect(tag)
        // The length byte counts the bytes after it. 4 claims one byte more than the three that
        // follow, so this response is dropped; 3 matches, and 00 05 sets user data to 5.
        tag.update(TagConfigService.TAG_CONFIG_RESP_CHAR_UUID, bytes(4, MainActivity.CMD_BEACON_USER_DATA, 0, 5))
        Phone.idle()
        assertEquals("0", text(R.id.userData))
        tag.update(TagConfigService.TAG_CONFIG_RESP_CHAR_UUID, bytes(3, MainActivity.CMD_BEACON_USER_DATA, 0, 5))
        Phone.idle()
        assertEquals("5", text(R.id.userData))
    }

    @Test
    fun saveSendsOnlyTheFieldsShown() {
        val tag = tag("iBS03L")
        connect(tag)
        assertEquals("OTAA", choice(R.id.loraJoinMode, R.array.irs02_lora_join_mode_list))
        assertEquals("1011121314151617", text(R.id.loraAppEui))
        // DevAddr is hidden under OTAA, so the value typed below is not sent and the tag keeps its
        // own.
        assertFalse(shown(R.id.loraDevAddrContainer))
        type(R.id.loraAppEui, "0102030405060708")
        type(R.id.loraDevAddr, "AABBCCDD")
        save()
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), tag.value(TagConfigService.IBS02_CONFIG_LORA_APPEUI_UUID))
        assertArrayEquals(bytes(0x30, 0x31, 0x32, 0x33), tag.value(TagConfigService.IBS02_CONFIG_LORA_DEVADDR_UUID))

        // ABP shows the session fields instead, and only they are sent.
        choose(R.id.loraJoinMode, R.array.irs02_lora_join_mode_list, "ABP")
        assertTrue(shown(R.id.loraDevAddrContainer) && shown(R.id.loraAppSKeyContainer) && shown(R.id.loraNwkSKeyContainer))
        // The final AppEui check shows the value from the first save survived this one.
        assertFalse(shown(R.id.loraAppEuiContainer))
        type(R.id.loraAppEui, "FFFFFFFFFFFFFFFF")
        type(R.id.loraDevAddr, "AABBCCDD")
        type(R.id.loraAppSKey, "000102030405060708090A0B0C0D0E0F")
        choose(R.id.loraUplinkPeroid, R.array.irs02_lora_uplink_period_list, "30 min")
        save()
        assertArrayEquals(bytes(1), tag.value(TagConfigService.IBS02_CONFIG_LORA_JOINMODE_UUID))
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC, 0xDD), tag.value(TagConfigService.IBS02_CONFIG_LORA_DEVADDR_UUID))
        assertArrayEquals(ByteArray(16) { it.toByte() }, tag.value(TagConfigService.IBS02_CONFIG_LORA_APPSKEY_UUID))
        // The label 30 min is sent as 30, little-endian 1E 00.
        assertArrayEquals(bytes(30, 0), tag.value(TagConfigService.IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID))
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), tag.value(TagConfigService.IBS02_CONFIG_LORA_APPEUI_UUID))
    }

    @Test
    fun eachModelShowsAndSavesItsOwnFields() {
        val ibs03 = tag("iBS03", "C0:00:00:00:10:02")
        connect(ibs03)
        assertEquals("1 s", choice(R.id.advInterval, R.array.ibs02_new_adv_interval_list))
        assertEquals("Normal", choice(R.id.advMode, R.array.ibs03_adv_mode_list))
        choose(R.id.advInterval, R.array.ibs02_new_adv_interval_list, "5 s")
        choose(R.id.advMode, R.array.ibs03_adv_mode_list, "Event only")
        save()
        // 5000 is 0x1388, stored as 88 13. The 10 s chosen below is 10000, stored as 10 27.
        assertArrayEquals(bytes(0x88, 0x13), ibs03.value(TagConfigService.IBS02_CONFIG_NEW_ADV_INTERVAL_UUID))
        assertArrayEquals(bytes(1), ibs03.value(TagConfigService.IBS02_CONFIG_ADV_MODE_UUID))
        // Device info arriving after the interval keeps the new interval's labels.
        EventBus.getDefault().post(settingsPage().mDevInfo)
        choose(R.id.advInterval, R.array.ibs02_new_adv_interval_list, "10 s")
        val interval = settings<Spinner>(R.id.advInterval)
        assertEquals("10 s", interval.getItemAtPosition(interval.selectedItemPosition).toString())
        save()
        assertArrayEquals(bytes(0x10, 0x27), ibs03.value(TagConfigService.IBS02_CONFIG_NEW_ADV_INTERVAL_UUID))
        // Disconnects before the next tag, using the same menu item.
        menu(R.id.action_config)

        val ibs04i = tag("iBS04i", "C0:00:00:00:10:03")
        connect(ibs04i)
        assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", text(R.id.okeyUuid))
        assertEquals(listOf("1", "2", "-59"), listOf(text(R.id.okeyMajor), text(R.id.okeyMinor), text(R.id.okeyMeasTx)))
        type(R.id.okeyUuid, "000102030405060708090A0B0C0D0E0F")
        type(R.id.okeyMajor, "258")
        type(R.id.okeyMinor, "65535")
        type(R.id.okeyMeasTx, "-40")
        save()
        assertArrayEquals(ByteArray(16) { it.toByte() }, ibs04i.value(TagConfigService.OKEY_UUID_UUID))
        // 258 is 0x0102, stored as 02 01. 65535 fills both bytes, and -40 becomes D8 in the byte
        // below.
        assertArrayEquals(bytes(2, 1), ibs04i.value(TagConfigService.OKEY_MAJOR_UUID))
        assertArrayEquals(bytes(0xFF, 0xFF), ibs04i.value(TagConfigService.OKEY_MINOR_UUID))
        assertArrayEquals(bytes(0xD8), ibs04i.value(TagConfigService.OKEY_MEAS_TX_UUID))
        menu(R.id.action_config)

        // A bee counter's thresholds take the place of the user data field.
        val bee = tag("BeeHive", "C0:00:00:00:10:04")
        connect(bee)
        assertEquals(listOf("500", "100"), listOf(text(R.id.beeThreshholdHi), text(R.id.beeThreshholdLo)))
        // The user data field is hidden, so the 9 typed below is not written.
        assertFalse(shown(R.id.userDataContainer))
        type(R.id.beeThreshholdHi, "600")
        type(R.id.beeThreshholdLo, "50")
        type(R.id.userData, "9")
        save()
        // 600 is 0x0258, written low byte first.
        assertArrayEquals(bytes(0x58, 0x02), bee.value(TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID))
        assertArrayEquals(bytes(50, 0), bee.value(TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID))
        assertArrayEquals(bytes(0, 0), bee.value(TagConfigService.IBS02_CONFIG_USER_DATA_UUID))
    }

    companion object {
        /**
         * Address that tag() uses when none is given.
         */
        private const val MAC = "C0:00:00:00:10:01"
    }
}
