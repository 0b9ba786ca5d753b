/*
 * Connects the app's screens to a bound TagConfigService over Bluetooth LE, and relays in both
 * directions between the service's local broadcasts and EventBus. onCreate binds the service and
 * registers the broadcast receiver. A device picked in DeviceListActivity is handed to the
 * service's connect. Connect, service-discovery and disconnect broadcasts then move the state
 * field toward READY. Each characteristic value or command response that arrives is decoded and
 * posted as a Get*Evt event. Set*Evt events from the fragments are forwarded to the matching
 * service method. The shared mDevInfo object and the state field also decide which options-menu
 * items are shown and what the config item's title says.
 */
package com.drasarix.tag.igstagconfig

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ParcelUuid
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.drasarix.tag.igstagconfig.ble.TagConfigService
import com.drasarix.tag.igstagconfig.events.GetAccelReportEvt
import com.drasarix.tag.igstagconfig.events.GetAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetAdvModeEvt
import com.drasarix.tag.igstagconfig.events.GetBeaconModeEvt
import com.drasarix.tag.igstagconfig.events.GetBeeThreshholdHiEvt
import com.drasarix.tag.igstagconfig.events.GetBeeThreshholdLoEvt
import com.drasarix.tag.igstagconfig.events.GetEddyInstanceTxPwrEvt
import com.drasarix.tag.igstagconfig.events.GetEddyNamespaceEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02AdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02NewAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02TxPwrModeEvt
import com.drasarix.tag.igstagconfig.events.GetIrPwrEvt
import com.drasarix.tag.igstagconfig.events.GetIrReportEvt
import com.drasarix.tag.igstagconfig.events.GetIrSampleRateEvt
import com.drasarix.tag.igstagconfig.events.GetIrThreshholdEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppEuiEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppSKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraDevAddrEvt
import com.drasarix.tag.igstagconfig.events.GetLoraJoinModeEvt
import com.drasarix.tag.igstagconfig.events.GetLoraNwkSKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraTxPwrEvt
import com.drasarix.tag.igstagconfig.events.GetLoraUplinkPeroidEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMajorEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMeasTxEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMinorEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyUuidEvt
import com.drasarix.tag.igstagconfig.events.GetUserDataEvt
import com.drasarix.tag.igstagconfig.events.SetAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.SetAdvModeEvt
import com.drasarix.tag.igstagconfig.events.SetBeaconModeEvt
import com.drasarix.tag.igstagconfig.events.SetBeeThreshholdEvt
import com.drasarix.tag.igstagconfig.events.SetEddyUidEvt
import com.drasarix.tag.igstagconfig.events.SetIrPwrEvt
import com.drasarix.tag.igstagconfig.events.SetIrSampleRateEvt
import com.drasarix.tag.igstagconfig.events.SetIrThreshholdEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppEuiEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppSKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraDevAddrEvt
import com.drasarix.tag.igstagconfig.events.SetLoraJoinModeEvt
import com.drasarix.tag.igstagconfig.events.SetLoraNwkSKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraTxPwrEvt
import com.drasarix.tag.igstagconfig.events.SetLoraUplinkPeroidEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMajorEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMeasTxEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMinorEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyUuidEvt
import com.drasarix.tag.igstagconfig.events.SetUserDataEvt
import com.drasarix.tag.igstagconfig.models.DevInfo
import com.drasarix.tag.igstagconfig.view.SlidingTabLayout

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Owns the service binding, the receiver and the EventBus registration, and releases all three in
 * onDestroy.
 */
class MainActivity : AppCompatActivity() {

    /**
     * A single mutable object that is filled field by field (name, model, fwVer, status) as data
     * arrives, and reposted whole after each change, so subscribers always get the latest combined
     * view. It is replaced by a fresh instance on disconnect.
     */
    private var mDevInfo = DevInfo()

    /**
     * Set only in onActivityResult from the address the device list returns; nothing else in this
     * class reads it after the name is copied.
     */
    private var mDevice: BluetoothDevice? = null

    /**
     * Takes one of the three STATE_* constants. The menu only asks whether it is
     * STATE_DISCONNECTED, while the SetAdvIntervalEvt handler requires STATE_READY.
     */
    private var state = MainActivity.STATE_DISCONNECTED

    /**
     * Null until onServiceConnected runs and again after disconnect or onDestroy. Most calls go
     * through ?. and are silently skipped while it is null.
     */
    private var mService: TagConfigService? = null

    /**
     * Binding is asynchronous, so mService only becomes usable once onServiceConnected fires, some
     * time after bindService in onCreate returns.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(p0: ComponentName?) {
            mService = null
        }

        override fun onServiceConnected(p0: ComponentName?, service: IBinder?) {
            mService = (service as TagConfigService.LocalBinder).service
            // If the service cannot set up Bluetooth, the activity closes itself rather than run
            // without a working service.
            if (!mService!!.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth")
                finish()
            }
        }
    }

    /**
     * Registered in onCreate with the filter from makeGattUpdateIntentFilter. It maps each of the
     * four service actions to a handler, and ignores any other action.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == TagConfigService.ACTION_GATT_CONNECTED) {
                // Each handler is posted through runOnUiThread because the handlers show toasts
                // and rebuild the menu.
                runOnUiThread { onGattConnected() }
            } else if (action == TagConfigService.ACTION_GATT_DISCONNECTED) {
                runOnUiThread { onGattDisconnected() }
            } else if (action == TagConfigService.ACTION_GATT_SERVICES_DISCOVERED) {
                runOnUiThread { onGattServiceDiscovered() }
            } else if (action == TagConfigService.ACTION_DATA_AVAILABLE) {
                runOnUiThread { onGattDataAvailable(intent!!) }
            }
        }
    }

    /**
     * Routes one characteristic value by its UUID. Multi-byte numbers are read little-endian and
     * widened through toUShort or toUByte so they come out non-negative; for example, bytes 0x10
     * 0x27 decode to 10000, and 0xFF 0xFF decode to 65535 rather than -1. Identifier and key
     * values are not parsed; their raw bytes are converted with toHexStr and posted as a string.
     */
    private fun onGattDataAvailable(intent: Intent) {
        val data = intent.getByteArrayExtra(TagConfigService.EXTRA_DATA)
        val chr = intent.getParcelableExtra<ParcelUuid>(TagConfigService.EXTRA_CHARACTERISTIC)

        Log.d(TAG, "DataAvailable:"+chr.uuid)

        // The UUID taken from the ParcelUuid extra is compared against the service's constants; a
        // UUID with no branch here is logged and otherwise dropped.
        when (chr.uuid) {
            // Responses on this characteristic carry a length-prefixed command frame, decoded by
            // parseCmd instead of by UUID.
            TagConfigService.TAG_CONFIG_RESP_CHAR_UUID -> {

                Log.d(TAG, "[RESP] " + data.toMsg())
                parseCmd(data!!)
            }
            // The firmware revision and the product model are plain UTF-8 text; each one is stored
            // in mDevInfo before the whole object is reposted.
            TagConfigService.FIRMWARE_REVISION_UUID -> {
                val str = String(data, Charsets.UTF_8)
                mDevInfo.fwVer = str
                EventBus.getDefault().post(mDevInfo)
            }
            TagConfigService.PRODUCT_MODEL_UUID -> {
                    val str = String(data, Charsets.UTF_8)
                    mDevInfo.model = str
                    EventBus.getDefault().post(mDevInfo)
                    // The model string selects the visible menu items in onCreateOptionsMenu, so
                    // the menu is rebuilt once the model is known.
                    invalidateOptionsMenu()
            }
            TagConfigService.IBS02_CONFIG_ADV_PERIOD_UUID -> {
                // Expects at least two bytes; ByteBuffer throws BufferUnderflowException on a
                // shorter value.
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val v = dataview.short.toUShort()
                Log.d(TAG, "[IBS02 ADV] " + data.toMsg() + " (" + v + ")")
                EventBus.getDefault().post(GetIbs02AdvIntervalEvt(v.toInt()))
            }
            TagConfigService.IBS02_CONFIG_NEW_ADV_INTERVAL_UUID -> {
                    val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                    val v = dataview.short.toUShort()
                    Log.d(TAG, "[IBS02 NEW ADV] " + data.toMsg() + " (" + v + ")")
                    EventBus.getDefault().post(GetIbs02NewAdvIntervalEvt(v.toInt()))
            }

            TagConfigService.IBS02_CONFIG_TX_PWR_MODE_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                // A single-byte field, where toUByte turns 0xFF into 255.
                val v = dataview.get().toUByte()
                Log.d(TAG, "[IBS02 TXPWR] " + data.toMsg() + " (" + v + ")")
                EventBus.getDefault().post(GetIbs02TxPwrModeEvt(v.toInt()))

            }
            TagConfigService.IBS02_CONFIG_USER_DATA_UUID -> {
                Log.d(TAG, "[IBS02 USERDATA] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetUserDataEvt(data_val))
            }

            TagConfigService.IBS02_CONFIG_PROX_THRESHHOLD_UUID -> {
                Log.d(TAG, "[IBS02 PROXTH] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetIrThreshholdEvt(data_val))
            }
            TagConfigService.IBS02_CONFIG_PROX_SAMPLERATE_UUID -> {
                Log.d(TAG, "[IBS02 PROXSR] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.get().toUByte().toInt()
                EventBus.getDefault().post(GetIrSampleRateEvt(data_val))
            }
            TagConfigService.IBS02_CONFIG_PROX_REPORT_UUID -> {
                Log.d(TAG, "[IBS02 PROXRP] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val v = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetIrReportEvt(v))
            }
            // This branch and the other hex-string branches (keys, device address, the Okey UUID)
            // post the whole value, whatever its length.
            TagConfigService.IBS02_CONFIG_LORA_APPEUI_UUID -> {
                Log.d(TAG, "[IBS02 APPEUI] " + data.toMsg())
                EventBus.getDefault().post(GetLoraAppEuiEvt(data.toHexStr()))
            }
            TagConfigService.IBS02_CONFIG_LORA_APPKEY_UUID -> {
                Log.d(TAG, "[IBS02 APPKEY] " + data.toMsg())
                EventBus.getDefault().post(GetLoraAppKeyEvt(data.toHexStr()))
            }
            TagConfigService.IBS02_CONFIG_LORA_UPLINK_PERIOD_UUID -> {
                Log.d(TAG, "[IBS02 UPLINK PERIOD] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val v = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetLoraUplinkPeroidEvt(v))
            }
            TagConfigService.IBS02_CONFIG_LORA_TX_PWR_UUID -> {
                Log.d(TAG, "[IBS02 LORA TX PWR] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val v = dataview.get().toUByte().toInt()
                EventBus.getDefault().post(GetLoraTxPwrEvt(v))
            }
            TagConfigService.IBS02_CONFIG_LORA_JOINMODE_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val v = dataview.get().toUByte().toInt()
                Log.d(TAG, "[IBS02 LORA JOINMODE] " + data.toMsg() + " ("+v+")")
                EventBus.getDefault().post(GetLoraJoinModeEvt(v))
            }
            TagConfigService.IBS02_CONFIG_LORA_DEVADDR_UUID -> {
                Log.d(TAG, "[IBS02 LORA DEVADDR] " + data.toMsg())
                EventBus.getDefault().post(GetLoraDevAddrEvt(data.toHexStr()))
            }
            TagConfigService.IBS02_CONFIG_LORA_APPSKEY_UUID -> {
                Log.d(TAG, "[IBS02 LORA APPSKEY] " + data.toMsg())
                EventBus.getDefault().post(GetLoraAppSKeyEvt(data.toHexStr()))
            }
            TagConfigService.IBS02_CONFIG_LORA_NWKSKEY_UUID -> {
                Log.d(TAG, "[IBS02 LORA NWKSKEY] " + data.toMsg())
                EventBus.getDefault().post(GetLoraNwkSKeyEvt(data.toHexStr()))
            }
            TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_HI_UUID -> {
                Log.d(TAG, "[IBS02 BEETH HI] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetBeeThreshholdHiEvt(data_val))
            }
            TagConfigService.IBS02_CONFIG_BEE_THRESHHOLD_LO_UUID -> {
                Log.d(TAG, "[IBS02 BEETH LO] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetBeeThreshholdLoEvt(data_val))
            }
            TagConfigService.IBS02_CONFIG_PROX_POWER_UUID -> {
                Log.d(TAG, "[IBS02 PROX PW] " + data.toMsg())
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val data_val = dataview.get().toUByte().toInt()
                EventBus.getDefault().post(GetIrPwrEvt(data_val))
            }
            TagConfigService.OKEY_UUID_UUID -> {
                Log.d(TAG, "[OKEY UUID] " + data.toMsg())
                EventBus.getDefault().post(GetOkeyUuidEvt(data.toHexStr()))
            }
            TagConfigService.OKEY_MAJOR_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val major = dataview.short.toUShort().toInt()
                Log.d(TAG, "[OKEY MAJOR] " + data.toMsg() + " ("+major+")")
                EventBus.getDefault().post(GetOkeyMajorEvt(major))
            }
            TagConfigService.OKEY_MINOR_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                val minor = dataview.short.toUShort().toInt()
                Log.d(TAG, "[OKEY MINOR] " + data.toMsg() + " ("+minor+")")
                EventBus.getDefault().post(GetOkeyMinorEvt(minor))
            }
            TagConfigService.OKEY_MEAS_TX_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                // Unlike the other single-byte branches, this value stays a signed byte, so 0xC5
                // is posted as -59.
                val meas = dataview.get()
                Log.d(TAG, "[OKEY MEAS] " + data.toMsg() + " ("+meas+")")
                EventBus.getDefault().post(GetOkeyMeasTxEvt(meas.toInt()))
            }
            TagConfigService.IBS02_CONFIG_ADV_MODE_UUID -> {
                val dataview = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                // Widened from a signed byte, so 0xFF arrives as -1.
                val mode = dataview.get()
                Log.d(TAG, "[ADV MODE] " + data.toMsg() + " ("+mode+")")
                EventBus.getDefault().post(GetAdvModeEvt(mode.toInt()))
            }
        }


    }

    /**
     * Asks the tag for its full configuration as soon as its services are known, so the fragments
     * fill in without waiting for the user.
     */
    private fun onGattServiceDiscovered() {
        Toast.makeText(this, "Ready", Toast.LENGTH_SHORT).show()
        // Sync system config.
        getSysConf()
        // Reaching READY enables the SetAdvIntervalEvt handler, which ignores events in any other
        // state.
        state = MainActivity.STATE_READY
        mDevInfo.status = "Ready"
        EventBus.getDefault().post(mDevInfo)
    }

    private fun onGattDisconnected() {
        Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show()
        state = MainActivity.STATE_DISCONNECTED
        // A new DevInfo clears the name, model and firmware fields, so after invalidateOptionsMenu
        // the menu falls back to the hide-all branch and shows "Config" again.
        mDevInfo = DevInfo()
        EventBus.getDefault().post(mDevInfo)
        invalidateOptionsMenu()
    }

    private fun onGattConnected() {
        Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show()
        // Moving out of DISCONNECTED makes the next menu build title the config item "Disconnect".
        state = MainActivity.STATE_CONNECTED
        mDevInfo.status = "Connected"
        EventBus.getDefault().post(mDevInfo)
        invalidateOptionsMenu()
    }

    private fun setEddyUid(namespace: ByteArray, instance: ByteArray, txPwr: Int) {

        mService?.setEddyUid(namespace, instance, txPwr)
    }

    /**
     * Sensor and temperature default to 2 each; the SetBeaconModeEvt handler supplies only the
     * first two arguments, so temperature always goes out as 2 from there.
     */
    private fun setBeaconMode(beacon: Int, sensor: Int = 2, temperature: Int = 2) {

        mService?.setBeaconMode(beacon, sensor, temperature)
    }

    /**
     * Decodes a response frame whose first byte counts the bytes after it, and whose second byte
     * is the command code. For example, a 5-byte frame 0x04 0xB0 b s t passes the check, because 4
     * + 1 = 5, and is read as a beacon-mode reply.
     */
    private fun parseCmd(values: ByteArray) {

        // Command frames are big-endian, unlike the little-endian characteristic values decoded in
        // onGattDataAvailable.
        val dataview = ByteBuffer.wrap(values).order(ByteOrder.BIG_ENDIAN)
        val len = dataview.get()
        // The code is widened as unsigned so that 0xB0 compares as 176 against the Int constants;
        // as a signed byte it would be -80 and match nothing.
        val cmd = dataview.get().toUByte()

        // The length byte itself stays signed, so a length byte of 0x80 or above becomes negative
        // and such a frame is always rejected here.
        if (values.size != len.toInt() + 1) {
            Log.d(TAG, "Invalid packet len " + len + " and char size " + values.size)
            return
        }

        when (cmd.toInt()) {
            // Three one-byte fields, each posted as a signed value.
            CMD_BEACON_MODE -> {
                val beacon = dataview.get()
                val sensor = dataview.get()
                val tempr = dataview.get()
                Log.d(TAG, "[TAG MODE] " + beacon + " " + sensor + " " + tempr)
                EventBus.getDefault().post(GetBeaconModeEvt(beacon.toInt(), sensor.toInt(), tempr.toInt()))
            }

            // Three signed big-endian shorts follow the code; bytes 0xFF 0x38 give -200.
            CMD_ACCEL_REPORT -> {
                val x = dataview.short
                val y = dataview.short
                val z = dataview.short
                Log.d(TAG, "[ACCEL] " + x + " " + y + " " + z)
                EventBus.getDefault().post(GetAccelReportEvt(x.toInt(), y.toInt(), z.toInt()))
            }

            // Layout after the code is txPwr (1 byte), advInterval (2 bytes, signed), fast
            // interval (1 byte) and fast duration (1 byte), so a complete frame is 7 bytes with a
            // length byte of 6.
            CMD_ADV_INTERVAL -> {
                val txPwr = dataview.get()
                val advInterval = dataview.short
                val fastAdvInterval = dataview.get()
                val fastAdvDuration = dataview.get()
                Log.d(TAG, "[ADV INTERVAL] txPwr: " + txPwr + " advInt: " + advInterval + " fastAdvInt: " + fastAdvInterval + " fastAdvDur: " + fastAdvDuration)
                EventBus.getDefault().post(GetAdvIntervalEvt(txPwr.toInt(), advInterval.toInt(), fastAdvInterval.toInt(), fastAdvDuration.toInt()))
            }
            // The namespace is the next 10 bytes, so a complete frame is 12 bytes with a length
            // byte of 11.
            CMD_EDDY_NAMESPACE -> {
                val namespace = ByteArray(10)
                dataview.get(namespace)
                Log.d(TAG, "[NS] " + namespace.toMsg())
                EventBus.getDefault().post(GetEddyNamespaceEvt(namespace))
            }
            // Six instance bytes and then a signed tx-power byte give a 9-byte frame with a length
            // byte of 8.
            CMD_EDDY_INSTANCE -> {
                val instance = ByteArray(6)
                dataview.get(instance)
                val eddyTxPwr = dataview.get()
                Log.d(TAG, "[INSTANCE] " + instance.toMsg() + " TX " + eddyTxPwr)
                EventBus.getDefault().post(GetEddyInstanceTxPwrEvt(instance, eddyTxPwr.toInt()))
            }
            // Posts the same GetUserDataEvt as the user-data characteristic branch, but read
            // big-endian here.
            CMD_BEACON_USER_DATA -> {
                val userData = dataview.short.toUShort().toInt()
                EventBus.getDefault().post(GetUserDataEvt(userData))
            }
            else -> {
                Log.d(TAG, "CMD_ADV_INTERVAL: " + CMD_ADV_INTERVAL)
                Log.d(TAG, "No matched command " + cmd.toInt())
            }
        }
    }

    /**
     * Only asks the service to disconnect; the state and mDevInfo are reset later, when the
     * disconnect broadcast reaches onGattDisconnected.
     */
    private fun disConnect() {
        mService?.disconnect()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val intent = Intent(this, TagConfigService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not already running; onDestroy undoes this
        // with unbindService and stopSelf.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Registering in onCreate and unregistering in onDestroy keeps GATT broadcasts flowing for
        // the whole life of the activity, not just while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, TagConfigService.makeGattUpdateIntentFilter())

        supportActionBar?.title = resources.getString(R.string.app_name)
        supportActionBar?.subtitle = "(0.9.7)"

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        val sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        // Set up the ViewPager with the sections adapter.
        val mViewPager = findViewById<ViewPager>(R.id.viewpager)
        mViewPager.adapter = sectionsPagerAdapter

        val slidingTabLayout = findViewById<SlidingTabLayout>(R.id.sliding_tabs)
        slidingTabLayout.setViewPager(findViewById<ViewPager>(R.id.viewpager))

        // Runtime permission checks only exist from Android M; on earlier versions the manifest
        // grant is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("This app needs location access")
                builder.setMessage("Please grant location access so this app can detect tags.")
                builder.setPositiveButton(android.R.string.ok, null)
                // The permission request is only made once the explanation dialog is dismissed;
                // the answer comes back in onRequestPermissionsResult with this request code.
                builder.setOnDismissListener { requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION) }
                builder.show()
            }
        }

        // Registered last, so Set*Evt events only reach this activity after the service binding
        // and the receiver are already set up. Handlers without a thread mode run on the thread
        // that posted the event.
        EventBus.getDefault().register(this)

    }

    /**
     * Shares the value 1 with REQUEST_ENABLE_BT, which is harmless because permission results and
     * activity results come back through different callbacks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                // Only one permission is requested, so only the first result is checked; an empty
                // array, as on a cancelled request, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted")
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Functionality limited")
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener { }
                    builder.show()
                }
                return
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Checked on every resume, so turning Bluetooth off while the app is in the background
        // prompts again on return; declining ends the activity in onActivityResult.
        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }

    /**
     * The receiver and the EventBus subscription end before unbinding. stopSelf is called
     * explicitly because unbinding alone does not stop a service that was also started. Clearing
     * mService afterwards makes later ?. calls do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering both channels means no late broadcast or event can reach this activity
        // while it is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        EventBus.getDefault().unregister(this)
        unbindService(mServiceConnection)
        mService?.stopSelf()
        mService = null
    }

    /**
     * Re-run after each invalidateOptionsMenu call, which happens on connect, on disconnect, and
     * when the model string arrives.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        val mConfig = menu.findItem(R.id.action_config)
        mConfig.title = if (state == MainActivity.STATE_DISCONNECTED) "Config" else "Disconnect"


        // Each case first hides every device-specific item and then shows only its own subset. An
        // empty or unknown model, as before the model characteristic has been read, leaves all of
        // them hidden.
        when (mDevInfo.model) {
            "iBS01G", "iBS01RG" -> {
                hideAllMenu(menu)
                menu.findItem(R.id.action_report_on)?.setVisible(true)
                menu.findItem(R.id.action_report_off)?.setVisible(true)
                menu.findItem(R.id.action_calib)?.setVisible(true)
                menu.findItem(R.id.action_uncalib)?.setVisible(true)
                return true
            }
            "iBS01T" -> {
                hideAllMenu(menu)
                menu.findItem(R.id.action_heater_start)?.setVisible(true)
                return true
            }
            "iBS02", "iBS03", "iBS02IR" -> {
                hideAllMenu(menu)
                menu.findItem(R.id.action_ir_report_on)?.setVisible(true)
                menu.findItem(R.id.action_ir_report_off)?.setVisible(true)
                menu.findItem(R.id.action_ir_report_poll_on)?.setVisible(true)
                return true
            }
            else -> {
                hideAllMenu(menu)
            }
        }

        return true
    }

    /**
     * Lists every device-specific item id; a new item added to the menu must also be added here,
     * or it will stay visible for every model.
     */
    private fun hideAllMenu(menu: Menu) {
        menu.findItem(R.id.action_report_on)?.setVisible(false)
        menu.findItem(R.id.action_report_off)?.setVisible(false)
        menu.findItem(R.id.action_calib)?.setVisible(false)
        menu.findItem(R.id.action_uncalib)?.setVisible(false)
        menu.findItem(R.id.action_ir_report_on)?.setVisible(false)
        menu.findItem(R.id.action_ir_report_poll_on)?.setVisible(false)
        menu.findItem(R.id.action_ir_report_off)?.setVisible(false)
        menu.findItem(R.id.action_heater_start)?.setVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        when (id) {
            R.id.action_config -> {
                // The same item toggles between opening the device picker and disconnecting,
                // depending on the state.
                if (state == MainActivity.STATE_DISCONNECTED) {
                    val newIntent = Intent(this, DeviceListActivity::class.java)
                    startActivityForResult(newIntent, REQUEST_SELECT_DEVICE)
                } else {
                    disConnect()
                }
                return true
            }
            R.id.action_report_off -> {
                mService?.reportAccel(false)
                return true
            }
            R.id.action_report_on -> {
                mService?.reportAccel(true)
                return true
            }
            R.id.action_calib -> {
                mService?.calibAccel(true)
                return true
            }
            R.id.action_uncalib -> {
                mService?.calibAccel(false)
                return true
            }
            R.id.action_ir_report_on -> {
                mService?.reportIr(true)
                return true
            }
            R.id.action_ir_report_off -> {
                mService?.reportIr(false)
                return true
            }
            R.id.action_ir_report_poll_on -> {
                mService?.pollIrReport()
                return true
            }
            R.id.action_heater_start -> {
                // Always passes DEFAULT_HEATER_DURATION_IN_MIN; this screen offers no other heater
                // duration.
                mService?.startHeater(MainActivity.DEFAULT_HEATER_DURATION_IN_MIN)
                return true
            }
            R.id.action_get_config -> {
                getSysConf()
                return true
            }
            R.id.action_set_default -> {
                mService?.setSysDefault()
                Toast.makeText(this, "Set Default", Toast.LENGTH_SHORT).show()
                // Reads the configuration back straight after the reset request, so the settings
                // screens show the tag's values rather than stale ones.
                getSysConf()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SELECT_DEVICE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The device list returns the address as a string stored under the
                    // BluetoothDevice.EXTRA_DEVICE key.
                    val deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE)
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress)

                    // The name is taken from the cached remote device before connecting, and is
                    // posted together with the status once the connect broadcast arrives.
                    mDevInfo.name = mDevice!!.name
                    // Only starts the connection; the progress comes back through the broadcast
                    // receiver as the connect, discover and data actions.
                    mService!!.connect(deviceAddress)
                }
            }

            REQUEST_ENABLE_BT -> {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show()
                } else {
                    Log.d(TAG, "BT not enabled")
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show()
                    // The app cannot work without Bluetooth, so refusing to enable it closes the
                    // activity.
                    finish()
                }
            }
        }
    }

    /**
     * Runs on the posting thread. A save is only sent once services are discovered; in any other
     * state the event is silently dropped.
     */
    @Subscribe
    fun onEvent(ev: SetAdvIntervalEvt) {
        if (state == MainActivity.STATE_READY) {
            mService?.setAdvInterval(ev.txPwr, ev.advIntv)

            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
            // The configuration is read back one second later so the saved values are shown.
            // Handler() binds to the looper of the thread that posted the event.
            Handler().postDelayed({ getSysConf() }, 1000)
        }
    }

    /**
     * Public, and called after discovery, from the menu, after a reset, and after an advertising
     * save.
     */
    fun getSysConf() {
        mService?.getSysConf()
    }

    @Subscribe
    fun onEvent(ev: SetBeaconModeEvt) {
        // The event's duty1 is passed as the sensor argument.
        setBeaconMode(ev.mode, ev.duty1)
    }

    @Subscribe
    fun onEvent(ev: SetEddyUidEvt) {
        setEddyUid(ev.namespace, ev.instance, ev.txPwr)
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * getCount is 3, so only positions 0 to 2 are asked for and the null branch is not
         * reached.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> {
                    BeaconScanFragment()
                }
                1 -> {
                    BeaconConfigFragment()
                }
                2 -> {
                    BeaconModeFragment()
                }
                else -> null
            }
        }

        /**
         * Must stay in step with the positions handled in getItem and getPageTitle.
         */
        override fun getCount(): Int {
            return 3
        }

        /**
         * Positions outside 0 to 2 get a null title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "iBS01 Beacon Scan"

                1 -> return "Settings"

                2 -> return "Beacon Mode"
            }
            return null
        }
    }

    /**
     * These event handlers forward the event's fields unchanged to the service and do not check
     * the state; while mService is null the call is skipped.
     */
    @Subscribe
    fun onEvent(ev: SetUserDataEvt) {
        mService?.setUserData(ev.userData)
    }

    @Subscribe
    fun onEvent(ev: SetIrThreshholdEvt) {
        mService?.setIrThreshhold(ev.th)
    }

    @Subscribe
    fun onEvent(ev: SetIrSampleRateEvt) {
        mService?.setIrSampleRate(ev.sr)
    }

    @Subscribe
    fun onEvent(ev: SetIrPwrEvt) {
        mService?.setIrPower(ev.pwr)
    }

    @Subscribe
    fun onEvent(ev: SetBeeThreshholdEvt) {
        mService?.setBeeThreshhold(ev.hi, ev.lo)
    }

    /**
     * From here on, the handlers are delivered on the main thread regardless of which thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraUplinkPeroidEvt) {
        mService?.setLoraUplinkPeroid(ev.period)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraJoinModeEvt) {
        mService?.setLoraJoinMode(ev.v)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraAppSKeyEvt) {
        mService?.setLoraAppSKey(ev.v)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraDevAddrEvt) {
        mService?.setLoraDevAddr(ev.v)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraNwkSKeyEvt) {
        mService?.setLoraNwkSKey(ev.v)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraTxPwrEvt) {
        mService?.setLoraTxPwr(ev.pwr)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraAppEuiEvt) {
        mService?.setLoraAppEui(ev.appEui)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetLoraAppKeyEvt) {
        mService?.setLoraAppKey(ev.appKey)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetOkeyUuidEvt) {
        mService?.setOkeyUuid(ev.uuid)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetOkeyMajorEvt) {
        mService?.setOkeyMajor(ev.major)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetOkeyMinorEvt) {
        mService?.setOkeyMinor(ev.minor)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetOkeyMeasTxEvt) {
        mService?.setOkeyMeasTx(ev.meas)
    }

    /**
     * Sends only the new mode; unlike the advertising-interval save, nothing reads the value back
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SetAdvModeEvt) {
        mService?.setAdvMode(ev.mode)
    }

    /**
     * Request codes, connection states and the command codes matched in parseCmd.
     */
    companion object {

        /**
         * These two request codes tell apart the device picker result and the Bluetooth-enable
         * result in onActivityResult.
         */
        private const val REQUEST_SELECT_DEVICE = 0
        private const val REQUEST_ENABLE_BT = 1
        const val TAG = "IgsTagConfig"

        private const val PERMISSION_REQUEST_COARSE_LOCATION: Int = 1
        /**
         * The states run in connection order; only equality checks are made against them, never
         * comparisons.
         */
        private const val STATE_DISCONNECTED = 0
        private const val STATE_CONNECTED = 1
        private const val STATE_READY = 2

        /**
         * parseCmd compares the unsigned second byte of a response frame against these values.
         */
        const val CMD_ADV_INTERVAL: Int = 0xA0
        const val CMD_GET_SYS_CONF: Int = 0xA2
        const val CMD_SYS_DEFAULT: Int = 0xA3
        const val CMD_BEACON_MODE: Int = 0xB0
        const val CMD_EDDY_NAMESPACE: Int = 0xB4
        const val CMD_EDDY_INSTANCE: Int = 0xB5
        const val CMD_BEACON_USER_DATA: Int = 0xB6
        const val CMD_ACCEL_REPORT_ONOFF: Int = 0xA9
        const val CMD_ACCEL_CALIB_ONOFF: Int = 0xAA
        const val CMD_ACCEL_REPORT: Int = 0xAB
        const val CMD_HEATER_START: Int = 0xAC

        /**
         * Passed unchanged to startHeater by the heater menu item.
         */
        const val DEFAULT_HEATER_DURATION_IN_MIN = 15 * 60
    }

}
