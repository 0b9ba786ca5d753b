/*
 * Runs the GATT side of configuring one tag for clients that bind to it. A client calls
 * initialize, then connect with an address. The GATT callback then broadcasts the connection,
 * discovers services, turns on response notifications and announces readiness with
 * ACTION_GATT_SERVICES_DISCOVERED. The public setters turn form values into bytes. Each one writes
 * a dedicated characteristic when the tag has it, or wraps the value in a command packet for the
 * command characteristic. mBluetoothGatt and mBleQueue are replaced on each connect and cleared on
 * disconnect, so calls made between connections send nothing.
 */
package com.drasarix.tag.igstagconfig.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.drasarix.tag.igstagconfig.MainActivity
import com.drasarix.tag.igstagconfig.parseHex
import com.drasarix.tag.igstagconfig.toMsg

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Holds the GATT connection to one tag. Every read and write goes through a BleQueue, so one
 * operation runs at a time; what the tag answers is broadcast through LocalBroadcastManager.
 * Commands go out on the command characteristic in the layout MainActivity.parseCmd reads
 * (length, command, big-endian payload); single values are written to their own characteristic
 * in the width and little-endian order that MainActivity.onGattDataAvailable reads.
 */
class TagConfigService : Service() {

    /**
     * Handed to every client by onBind. Its service property returns this instance directly, which
     * only works for clients in the same process.
     */
    private val mBinder = LocalBinder()
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Null before connect and after a disconnect. Characteristic lookups go through it, so while
     * it is null every lookup, and with it every read, finds nothing.
     */
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Built around each new connection's gatt and dropped when that connection ends. GATT
     * callbacks are forwarded only to the current connection's queue.
     */
    private var mBleQueue: BleQueue? = null

    inner class LocalBinder : Binder() {
        val service: TagConfigService
            get() = this@TagConfigService
    }

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Service discovery starts only after the connect broadcast, so clients hear of the
            // connection before any tag data.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
                // Closing here and nulling both fields releases the connection whether the
                // disconnect came through disconnect() or from the tag, so the next connect starts
                // from nothing.
                gatt.close()
                mBluetoothGatt = null
                mBleQueue = null
            }
        }

        // The tag is ready once its command responses are notified; a tag without the response
        // characteristic is ready as soon as its services are known.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val resp = characteristic(TAG_CONFIG_RESP_CHAR_UUID)
            if (resp == null) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
            } else {
                // Readiness is announced later, from onDescriptorWrite, once the notification
                // descriptor write completes.
                setNotification(resp, true)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the response characteristic's descriptor signals readiness, and it does so
            // whatever the status. The IR report descriptor written by reportIr goes straight to
            // the queue. In both cases the queue hears of the completion after any broadcast.
            if (descriptor.characteristic.uuid == TAG_CONFIG_RESP_CHAR_UUID) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
            }
            mBleQueue?.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Failed reads are not broadcast, but they are still passed to the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_DATA_AVAILABLE, characteristic)
            }
            mBleQueue?.onCharacteristicRead(gatt, characteristic, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            mBleQueue?.onCharacteristicWrite(gatt, characteristic, status)
        }

        // Notifications from the response characteristic and from the IR report arrive here. They
        // are broadcast exactly like read results, so receivers tell them apart only by
        // EXTRA_CHARACTERISTIC.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast(ACTION_DATA_AVAILABLE, characteristic)
        }
    }

    override fun onBind(intent: Intent?): IBinder = mBinder

    override fun onDestroy() {
        // Closes a connection that is still open when the service is destroyed.
        mBluetoothGatt?.close()
        super.onDestroy()
    }

    /**
     * Must succeed before connect, which returns false while mBluetoothAdapter is null. Returns
     * false when the system has no Bluetooth service or no adapter.
     */
    fun initialize(): Boolean {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = manager?.adapter
        return mBluetoothAdapter != null
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address. Any earlier
     * connection is closed before the new one replaces it. A true result only means the attempt
     * started; the outcome arrives through onConnectionStateChange.
     */
    fun connect(address: String): Boolean {
        val device = mBluetoothAdapter?.getRemoteDevice(address) ?: return false
        mBluetoothGatt?.close()
        val gatt = device.connectGatt(this, false, mGattCallback)
        mBluetoothGatt = gatt
        mBleQueue = BleQueue(gatt)
        return gatt != null
    }

    /**
     * Only asks the stack to disconnect. The fields are cleared when onConnectionStateChange
     * reports STATE_DISCONNECTED.
     */
    fun disconnect() {
        mBluetoothGatt?.disconnect()
    }

    /**
     * Model and firmware first, so the settings form knows the model before the values arrive;
     * then the command tag's own answer and every configuration characteristic the tag has.
     */
    fun getSysConf() {
        read(PRODUCT_MODEL_UUID)
        read(FIRMWARE_REVISION_UUID)
        // Only a tag with the command characteristic gets the command. Other tags answer through
        // the characteristic reads alone.
        if (characteristic(TAG_CONFIG_CMD_CHAR_UUID) != null) {
            sendCmd(MainActivity.CMD_GET_SYS_CONF)
        }
        // read skips the characteristics a tag lacks, so the same list is used for each model.
        CONFIG_UUIDS.forEach { read(it) }
    }

    fun setSysDefault() = sendCmd(MainActivity.CMD_SYS_DEFAULT)

    /**
     * txPwr is sent as one byte and advIntv as a 16-bit value, both truncated to fit. Without the
     * tx power mode characteristic, both go in one command packet: txPwr -4 and advIntv 500 give
     * the payload FC 01 F4 and the packet 04, command, FC 01 F4. With that characteristic, they
     * are written separately. The interval goes little-endian to the new interval characteristic
     * if the tag has one, and to the adv period characteristic otherwise.
     */
    fun setAdvInterval(txPwr: Int, advIntv: Int) {
        if (characteristic(IBS02_CONFIG_TX_PWR_MODE_UUID) == null) {
            sendCmd(MainActivity.CMD_ADV_INTERVAL, byteArrayOf(txPwr.toByte()) + bigEndian16(advIntv))
            return
        }
        write(IBS02_CONFIG_TX_PWR_MODE_UUID, byteArrayOf(txPwr.toByte()))
        if (characteristic(IBS02_CONFIG_NEW_ADV_INTERVAL_UUID) != null) {
            write(IBS02_CONFIG_NEW_ADV_INTERVAL_UUID, littleEndian16(advIntv))
        } else {
            write(IBS02_CONFIG_ADV_PERIOD_UUID, littleEndian16(advIntv))
        }
    }

    /**
     * Makes the same choice as setAdvInterval. The value 513 goes in a command as 02 01, or to the
     * user data characteristic as 01 02.
     */
    fun setUserData(userData: Int) {
        if (characteristic(IBS02_CONFIG_USER_DATA_UUID) == null) {
            sendCmd(MainActivity.CMD_BEACON_USER_DATA, bigEndian16(userData))
        } else {
            write(IBS02_CONFIG_USER_DATA_UUID, littleEndian16(userData))
        }
    }

    fun setBeaconMode(beacon: Int, sensor: Int, temperature: Int) =
        sendCmd(MainActivity.CMD_BEACON_MODE, byteArrayOf(beacon.toByte(), sensor.toByte(), temperature.toByte()))

    /**
     * Sends two commands. The first carries the namespace bytes unchanged. The second carries the
     * instance bytes followed by txPwr as one byte, so -30 is appended as E2.
     */
    fun setEddyUid(namespace: ByteArray, instance: ByteArray, txPwr: Int) {
        sendCmd(MainActivity.CMD_EDDY_NAMESPACE, namespace)
        sendCmd(MainActivity.CMD_EDDY_INSTANCE, instance + txPwr.toByte())
    }

    /**
     * Both flags are one byte: 1 for on, 0 for off.
     */
    fun reportAccel(on: Boolean) = sendCmd(MainActivity.CMD_ACCEL_REPORT_ONOFF, byteArrayOf(if (on) 1 else 0))

    fun calibAccel(on: Boolean) = sendCmd(MainActivity.CMD_ACCEL_CALIB_ONOFF, byteArrayOf(if (on) 1 else 0))

    fun startHeater(minutes: Int) = sendCmd(MainActivity.CMD_HEATER_START, bigEndian16(minutes))

    fun reportIr(on: Boolean) {
        // Switches notifications on or off rather than reading; values then come through
        // onCharacteristicChanged. Does nothing if the tag lacks the characteristic.
        characteristic(IBS02_CONFIG_PROX_REPORT_UUID)?.let { setNotification(it, on) }
    }

    /**
     * A single read. Its value comes back through onCharacteristicRead as ACTION_DATA_AVAILABLE.
     */
    fun pollIrReport() = read(IBS02_CONFIG_PROX_REPORT_UUID)

    fun setIrThreshhold(th: Int) = write(IBS02_CONFIG_PROX_THRESHHOLD_UUID, littleEndian16(th))

    fun setIrSampleRate(sr: Int) = write(IBS02_CONFIG_PROX_SAMPLERATE_UUID, byteArrayOf(sr.toByte()))

    fun setIrPower(pwr: Int) = write(IBS02_CONFIG_PROX_POWER_UUID, byteArrayOf(pwr.toByte()))

    /**
     * Two writes, high threshold first, each 16-bit little-endian, so 600 becomes 58 02.
     */
    fun setBeeThreshhold(hi: Int, lo: Int) {
        write(IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID, littleEndian16(hi))
        write(IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID, littleEndian16(lo))
    }

    fun setLoraUplinkPeroid(period: Int) = write(IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID, littleEndian16(period))

    fun setLoraJoinMode(mode: Int) = write(IBS02_CONFIG_LORA_JOINMODE_UUID, byteArrayOf(mode.toByte()))

    fun setLoraTxPwr(pwr: Int) = write(IBS02_CONFIG_LORA_TX_PWR_UUID, byteArrayOf(pwr.toByte()))

    /**
     * parseHex throws NumberFormatException on non-hex text before anything is queued. A string of
     * odd length ends with a byte made from its last single digit.
     */
    fun setLoraAppEui(appEui: String) = write(IBS02_CONFIG_LORA_APPEUI_UUID, appEui.parseHex())

    fun setLoraAppKey(appKey: String) = write(IBS02_CONFIG_LORA_APPKEY_UUID, appKey.parseHex())

    fun setLoraDevAddr(devAddr: String) = write(IBS02_CONFIG_LORA_DEVADDR_UUID, devAddr.parseHex())

    fun setLoraAppSKey(appSKey: String) = write(IBS02_CONFIG_LORA_APPSKEY_UUID, appSKey.parseHex())

    fun setLoraNwkSKey(nwkSKey: String) = write(IBS02_CONFIG_LORA_NWKSKEY_UUID, nwkSKey.parseHex())

    fun setOkeyUuid(uuid: String) = write(OKEY_UUID_UUID, uuid.parseHex())

    /**
     * Major and minor are 16-bit little-endian, so 258 becomes 02 01 and 65535 becomes FF FF.
     */
    fun setOkeyMajor(major: Int) = write(OKEY_MAJOR_UUID, littleEndian16(major))

    fun setOkeyMinor(minor: Int) = write(OKEY_MINOR_UUID, littleEndian16(minor))

    /**
     * One byte, so -40 becomes D8.
     */
    fun setOkeyMeasTx(meas: Int) = write(OKEY_MEAS_TX_UUID, byteArrayOf(meas.toByte()))

    fun setAdvMode(mode: Int) = write(IBS02_CONFIG_ADV_MODE_UUID, byteArrayOf(mode.toByte()))

    /**
     * Searches the discovered services in order and returns the first characteristic with this
     * UUID, wherever the tag puts it. Returns null with no connection or no match.
     */
    private fun characteristic(uuid: UUID): BluetoothGattCharacteristic? =
        mBluetoothGatt?.services?.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

    /**
     * Characteristics the tag lacks are skipped without a sound.
     */
    private fun read(uuid: UUID) {
        characteristic(uuid)?.let { mBleQueue?.readCharacteristic(it) }
    }

    private fun write(uuid: UUID, value: ByteArray) {
        mBleQueue?.writeCharacteristic(characteristic(uuid), value)
    }

    /**
     * A packet is the count of the bytes after the first, the command, then the payload.
     */
    private fun sendCmd(cmd: Int, payload: ByteArray = ByteArray(0)) {
        // The first byte is payload size plus one, and toByte keeps only its low 8 bits. For
        // example, sendCmd(CMD_HEATER_START, bigEndian16(900)) builds 03, command, 03 84.
        val packet = byteArrayOf((payload.size + 1).toByte(), cmd.toByte()) + payload
        Log.d(TAG, "[CMD] " + packet.toMsg())
        write(TAG_CONFIG_CMD_CHAR_UUID, packet)
    }

    private fun setNotification(characteristic: BluetoothGattCharacteristic, on: Boolean) {
        // Turns on delivery on the phone side first. The tag only starts notifying once the client
        // configuration descriptor below is written.
        mBluetoothGatt?.setCharacteristicNotification(characteristic, on)
        // Without that descriptor, no descriptor write follows. Then onDescriptorWrite never
        // comes, and neither does readiness for the response characteristic.
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID) ?: return
        descriptor.value = if (on) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        mBleQueue?.writeDescriptor(descriptor)
    }

    /**
     * Connection events carry no extras. Data events carry the characteristic's bytes and its
     * UUID, so receivers know which characteristic EXTRA_DATA came from.
     */
    private fun broadcast(action: String, characteristic: BluetoothGattCharacteristic? = null) {
        val intent = Intent(action)
        if (characteristic != null) {
            intent.putExtra(EXTRA_DATA, characteristic.value)
            intent.putExtra(EXTRA_CHARACTERISTIC, ParcelUuid(characteristic.uuid))
        }
        // Local broadcasts stay inside this app. Receivers register with
        // makeGattUpdateIntentFilter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "TagConfigService"

        const val ACTION_GATT_CONNECTED = "com.drasarix.tag.igstagconfig.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.drasarix.tag.igstagconfig.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.drasarix.tag.igstagconfig.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.drasarix.tag.igstagconfig.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.drasarix.tag.igstagconfig.EXTRA_DATA"
        const val EXTRA_CHARACTERISTIC = "com.drasarix.tag.igstagconfig.EXTRA_CHARACTERISTIC"

        /**
         * Puts a 16-bit value into the last four hex digits of the first group of the Bluetooth
         * base UUID, so 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
         */
        private fun standard(uuid16: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid16))
        /**
         * Same scheme over this format's fixed base. UUID.fromString parses hex in either case, so
         * the lowercase %04x output compares equal to any spelling.
         */
        private fun tag(uuid16: Int): UUID = UUID.fromString(String.format("d7a1%04x-5c2e-4f1b-9a3e-7b1c2d3e4f50", uuid16))

        val CLIENT_CHARACTERISTIC_CONFIG_UUID = standard(0x2902)
        val PRODUCT_MODEL_UUID = standard(0x2A24)
        val FIRMWARE_REVISION_UUID = standard(0x2A26)

        val TAG_CONFIG_SERVICE_UUID = tag(0x0100)
        val TAG_CONFIG_CMD_CHAR_UUID = tag(0x0101)
        val TAG_CONFIG_RESP_CHAR_UUID = tag(0x0102)

        val IBS02_CONFIG_ADV_PERIOD_UUID = tag(0x0110)
        val IBS02_CONFIG_NEW_ADV_INTERVAL_UUID = tag(0x0111)
        val IBS02_CONFIG_TX_PWR_MODE_UUID = tag(0x0112)
        val IBS02_CONFIG_USER_DATA_UUID = tag(0x0113)
        val IBS02_CONFIG_ADV_MODE_UUID = tag(0x0114)
        val IBS02_CONFIG_PROX_THRESHHOLD_UUID = tag(0x0120)
        val IBS02_CONFIG_PROX_SAMPLERATE_UUID = tag(0x0121)
        val IBS02_CONFIG_PROX_REPORT_UUID = tag(0x0122)
        val IBS02_CONFIG_PROX_POWER_UUID = tag(0x0123)
        val IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID = tag(0x0130)
        val IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID = tag(0x0131)
        val IBS02_CONFIG_LORA_APPEUI_UUID = tag(0x0140)
        val IBS02_CONFIG_LORA_APPKEY_UUID = tag(0x0141)
        val IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID = tag(0x0142)
        val IBS02_CONFIG_LORA_TX_PWR_UUID = tag(0x0143)
        val IBS02_CONFIG_LORA_JOINMODE_UUID = tag(0x0144)
        val IBS02_CONFIG_LORA_DEVADDR_UUID = tag(0x0145)
        val IBS02_CONFIG_LORA_APPSKEY_UUID = tag(0x0146)
        val IBS02_CONFIG_LORA_NWKSKEY_UUID = tag(0x0147)
        val OKEY_UUID_UUID = tag(0x0150)
        val OKEY_MAJOR_UUID = tag(0x0151)
        val OKEY_MINOR_UUID = tag(0x0152)
        val OKEY_MEAS_TX_UUID = tag(0x0153)

        /**
         * Read in this order by getSysConf: the bee thresholds come after the IR sample rate and
         * user data, since the settings form hides those two for a tag that reports them.
         */
        private val CONFIG_UUIDS = listOf(
            IBS02_CONFIG_ADV_PERIOD_UUID, IBS02_CONFIG_NEW_ADV_INTERVAL_UUID, IBS02_CONFIG_TX_PWR_MODE_UUID,
            IBS02_CONFIG_USER_DATA_UUID, IBS02_CONFIG_PROX_THRESHHOLD_UUID, IBS02_CONFIG_PROX_SAMPLERATE_UUID,
            IBS02_CONFIG_PROX_REPORT_UUID, IBS02_CONFIG_LORA_APPEUI_UUID, IBS02_CONFIG_LORA_APPKEY_UUID,
            IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID, IBS02_CONFIG_LORA_TX_PWR_UUID, IBS02_CONFIG_LORA_JOINMODE_UUID,
            IBS02_CONFIG_LORA_DEVADDR_UUID, IBS02_CONFIG_LORA_APPSKEY_UUID, IBS02_CONFIG_LORA_NWKSKEY_UUID,
            IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID, IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID, IBS02_CONFIG_PROX_POWER_UUID,
            OKEY_UUID_UUID, OKEY_MAJOR_UUID, OKEY_MINOR_UUID, OKEY_MEAS_TX_UUID, IBS02_CONFIG_ADV_MODE_UUID
        )

        /**
         * Matches all four actions this service broadcasts.
         */
        fun makeGattUpdateIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(ACTION_GATT_CONNECTED)
            filter.addAction(ACTION_GATT_DISCONNECTED)
            filter.addAction(ACTION_GATT_SERVICES_DISCOVERED)
            filter.addAction(ACTION_DATA_AVAILABLE)
            return filter
        }

        /**
         * v.toShort() keeps the low 16 bits, so 12345 (0x3039) gives 39 30 and 65536 gives 00 00.
         */
        private fun littleEndian16(v: Int): ByteArray =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()

        /**
         * Same truncation with the high byte first, so 513 gives 02 01.
         */
        private fun bigEndian16(v: Int): ByteArray =
            ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(v.toShort()).array()
    }
}
