// Stand-in for a BLE sensor tag, a device that cannot be had here. It advertises through
// Robolectric's scanner shadow and answers GATT through its BluetoothGatt shadow, from its own
// state: characteristic values, and for a command tag the payload of each command it was last given.
package com.drasarix.tag.igstagconfig.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.drasarix.tag.igstagconfig.MainActivity
import com.drasarix.tag.igstagconfig.ble.TagConfigService

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.robolectric.Shadows.shadowOf

/**
 * A tag whose model names its GATT layout: an iBS01-family tag has the command and response
 * characteristics, any other the IBS02_CONFIG_* ones its kind has (iBS04i the OKEY_* ones too).
 * [manufacturerData] is what it advertises, by company id.
 */
class StandInTag(
    val address: String,
    val name: String,
    val model: String,
    var manufacturerData: Map<Int, ByteArray>,
    var rssi: Int = -60,
    firmware: String = "1.0.0"
) {
    /** The payload each command last set, by command; GET_SYS_CONF answers from it. */
    val commandState = defaultCommandState()

    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val characteristics = linkedMapOf<UUID, BluetoothGattCharacteristic>()
    private val services = mutableListOf<BluetoothGattService>()
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    init {
        shadowOf(device).setName(name)
        val info = BluetoothGattService(DEVICE_INFORMATION_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        info.addCharacteristic(characteristic(TagConfigService.PRODUCT_MODEL_UUID, model.toByteArray()))
        info.addCharacteristic(characteristic(TagConfigService.FIRMWARE_REVISION_UUID, firmware.toByteArray()))
        val config = BluetoothGattService(TagConfigService.TAG_CONFIG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        defaultValues().forEach { (uuid, value) -> config.addCharacteristic(characteristic(uuid, value)) }
        services += listOf(info, config)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
    }

    /** The value of one of its characteristics, as a read would give it. */
    fun value(uuid: UUID): ByteArray? = characteristics[uuid]?.value

    /** A new reading: stored, and notified at once where the app has turned notifications on. */
    fun update(uuid: UUID, value: ByteArray) = notify(characteristics.getValue(uuid), value)

    fun notifying(uuid: UUID) = characteristics[uuid]?.getDescriptor(TagConfigService.CLIENT_CHARACTERISTIC_CONFIG_UUID)
        ?.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

    val connected get() = gatt?.let { shadowOf(it).isConnected } == true

    /** Hands one advertisement to every scan callback registered with the system scanner. */
    fun advertise() {
        val record = ByteArrayOutputStream()
        record.write(byteArrayOf(2, 0x01, 0x06))
        val nameBytes = name.toByteArray()
        record.write(nameBytes.size + 1)
        record.write(0x09)
        record.write(nameBytes)
        manufacturerData.forEach { (company, data) ->
            record.write(data.size + 3)
            record.write(0xFF)
            record.write(company and 0xFF)
            record.write(company shr 8)
            record.write(data)
        }
        val result = ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // Every registered callback gets the result, whatever filters or settings it registered
        // with, and always as CALLBACK_TYPE_ALL_MATCHES. Android's scanner would pass on only
        // results that match a callback's filters.
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        services.forEach { shadow.addDiscoverableService(it) }
        // Notifications start off on every new connection.
        characteristics.values.forEach { it.getDescriptor(TagConfigService.CLIENT_CHARACTERISTIC_CONFIG_UUID)?.value = null }
        characteristics.values.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            .forEach { shadow.allowCharacteristicNotification(it) }
        this.gatt = gatt
        app = shadow.gattCallback
        shadow.setGattCallback(link)
        // A real link comes up after connectGatt has returned.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** Sits between the GATT shadow and the app: sees each write before the app is told of it. */
    private val link = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            app?.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            app?.onCharacteristicRead(gatt, c, value, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == TagConfigService.TAG_CONFIG_CMD_CHAR_UUID) command(c.value)
            app?.onCharacteristicWrite(gatt, c, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            app?.onDescriptorWrite(gatt, d, status)
            val c = d.characteristic
            if (c.uuid == TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID) notify(c, c.value)
        }
    }

    /** A packet: byte 0 counts the bytes after it, byte 1 is the command, then its payload. */
    private fun command(packet: ByteArray) {
        val cmd = packet[1].toInt() and 0xFF
        val payload = packet.copyOfRange(2, packet.size)
        when (cmd) {
            MainActivity.CMD_GET_SYS_CONF -> SYS_CONF.forEach { respond(it, commandState.getValue(it)) }
            MainActivity.CMD_SYS_DEFAULT -> {
                commandState.clear()
                commandState.putAll(defaultCommandState())
                defaultValues().forEach { (uuid, value) -> characteristics.getValue(uuid).value = value }
            }
            else -> {
                // A shorter payload changes only the leading fields.
                val old = commandState[cmd] ?: ByteArray(0)
                commandState[cmd] = payload + old.drop(payload.size)
                if (cmd == MainActivity.CMD_ACCEL_REPORT_ONOFF && payload[0].toInt() == 1) {
                    respond(MainActivity.CMD_ACCEL_REPORT, commandState.getValue(MainActivity.CMD_ACCEL_REPORT))
                }
            }
        }
    }

    private fun respond(cmd: Int, payload: ByteArray) {
        val resp = characteristics.getValue(TagConfigService.TAG_CONFIG_RESP_CHAR_UUID)
        notify(resp, byteArrayOf((payload.size + 1).toByte(), cmd.toByte()) + payload)
    }

    private fun notify(c: BluetoothGattCharacteristic, value: ByteArray) {
        c.value = value
        val gatt = gatt ?: return
        if (notifying(c.uuid)) app?.onCharacteristicChanged(gatt, c, value)
    }

    private fun characteristic(uuid: UUID, value: ByteArray): BluetoothGattCharacteristic {
        val notifies = uuid == TagConfigService.TAG_CONFIG_RESP_CHAR_UUID || uuid == TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID
        val properties = when {
            uuid == TagConfigService.TAG_CONFIG_CMD_CHAR_UUID -> BluetoothGattCharacteristic.PROPERTY_WRITE
            uuid == TagConfigService.TAG_CONFIG_RESP_CHAR_UUID -> BluetoothGattCharacteristic.PROPERTY_NOTIFY
            notifies -> BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY
            else -> BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE
        }
        val c = BluetoothGattCharacteristic(uuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        c.value = value
        if (notifies) {
            c.addDescriptor(BluetoothGattDescriptor(TagConfigService.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        characteristics[uuid] = c
        return c
    }

    /** The configuration characteristics of this model, with their values after a reset. */
    private fun defaultValues(): Map<UUID, ByteArray> {
        if (model.startsWith("iBS01")) {
            return mapOf(TagConfigService.TAG_CONFIG_CMD_CHAR_UUID to ByteArray(0),
                TagConfigService.TAG_CONFIG_RESP_CHAR_UUID to ByteArray(0))
        }
        val values = linkedMapOf(
            TagConfigService.IBS02_CONFIG_TX_PWR_MODE_UUID to bytes(2),
            TagConfigService.IBS02_CONFIG_USER_DATA_UUID to bytes(0, 0))
        if (model == "iBS03") {
            values[TagConfigService.IBS02_CONFIG_NEW_ADV_INTERVAL_UUID] = bytes(0xE8, 0x03)
            values[TagConfigService.IBS02_CONFIG_ADV_MODE_UUID] = bytes(0)
        } else {
            values[TagConfigService.IBS02_CONFIG_ADV_PERIOD_UUID] = bytes(0x40, 0x06)
        }
        if (model in listOf("iBS02", "iBS02IR", "iBS03")) {
            values[TagConfigService.IBS02_CONFIG_PROX_THRESHHOLD_UUID] = bytes(100, 0)
            values[TagConfigService.IBS02_CONFIG_PROX_SAMPLERATE_UUID] = bytes(5)
            values[TagConfigService.IBS02_CONFIG_PROX_POWER_UUID] = bytes(1)
            values[TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID] = bytes(0, 0)
        }
        if (model == "BeeHive") {
            values[TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID] = bytes(0xF4, 0x01)
            values[TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID] = bytes(0x64, 0)
        }
        if (model == "iBS03L") {
            values[TagConfigService.IBS02_CONFIG_LORA_JOINMODE_UUID] = bytes(0)
            values[TagConfigService.IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID] = bytes(10, 0)
            values[TagConfigService.IBS02_CONFIG_LORA_TX_PWR_UUID] = bytes(14)
            values[TagConfigService.IBS02_CONFIG_LORA_APPEUI_UUID] = ByteArray(8) { (0x10 + it).toByte() }
            values[TagConfigService.IBS02_CONFIG_LORA_APPKEY_UUID] = ByteArray(16) { (0x20 + it).toByte() }
            values[TagConfigService.IBS02_CONFIG_LORA_DEVADDR_UUID] = ByteArray(4) { (0x30 + it).toByte() }
            values[TagConfigService.IBS02_CONFIG_LORA_APPSKEY_UUID] = ByteArray(16) { (0x40 + it).toByte() }
            values[TagConfigService.IBS02_CONFIG_LORA_NWKSKEY_UUID] = ByteArray(16) { (0x50 + it).toByte() }
        }
        if (model == "iBS04i") {
            values[TagConfigService.OKEY_UUID_UUID] = ByteArray(16) { (0xA0 + it).toByte() }
            values[TagConfigService.OKEY_MAJOR_UUID] = bytes(1, 0)
            values[TagConfigService.OKEY_MINOR_UUID] = bytes(2, 0)
            values[TagConfigService.OKEY_MEAS_TX_UUID] = bytes(0xC5)
        }
        return values
    }

    companion object {
        val DEVICE_INFORMATION_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")

        /** What GET_SYS_CONF answers, one response each, in this order. */
        private val SYS_CONF = listOf(MainActivity.CMD_BEACON_MODE, MainActivity.CMD_ADV_INTERVAL,
            MainActivity.CMD_EDDY_NAMESPACE, MainActivity.CMD_EDDY_INSTANCE, MainActivity.CMD_BEACON_USER_DATA)

        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        /** 0 dBm at 1000 ms, sensor beacon, an accel reading of (0, 0, 64). */
        private fun defaultCommandState() = mutableMapOf(
            MainActivity.CMD_BEACON_MODE to bytes(0, 2, 2),
            MainActivity.CMD_ADV_INTERVAL to bytes(0, 0x03, 0xE8, 0, 0),
            MainActivity.CMD_EDDY_NAMESPACE to ByteArray(10) { (0x11 * (it + 1)).toByte() },
            MainActivity.CMD_EDDY_INSTANCE to bytes(0, 0, 0, 0, 0, 1, 0xEC),
            MainActivity.CMD_BEACON_USER_DATA to bytes(0, 0),
            MainActivity.CMD_ACCEL_REPORT to bytes(0, 0, 0, 0, 0, 64))
    }
}
