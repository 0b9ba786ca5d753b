/*
 * Runs a Bluetooth LE scan from a button, drops results weaker than a user-chosen RSSI floor, and
 * decodes the manufacturer-specific data of each remaining advertisement into Tag objects passed
 * to a RecyclerView adapter. onViewCreated wires the scanner, list, button, swipe-to-clear and
 * seek bar. The button toggles isScanning and starts or stops the scan, and onPause and onResume
 * stop and restart it according to that flag. Every result goes through four parsers in a fixed
 * order. Each parser builds its own Tag and checks a two-byte prefix under a given manufacturer
 * key, so one advertisement can produce several addItem calls when more than one parser matches.
 */
package com.drasarix.tag.igstagconfig

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.drasarix.tag.igstagconfig.models.Tag
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import jp.wasabeef.recyclerview.animators.SlideInDownAnimator
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BeaconScanFragment : Fragment() {
    private var beaconAdapter: RecycleBeaconAdapter?=null
    private var mBeaconList: RecyclerView?=null
    /**
     * Assigned in onViewCreated; every start and stop call checks it for null first.
     */
    private var mscanner: BluetoothLeScannerCompat?=null
    /**
     * Records that the user asked for a scan. onPause leaves it true, which lets onResume restart
     * the scan.
     */
    private  var isScanning = false
    /**
     * Results whose RSSI is below this value are ignored. It starts at -100 and is then set from
     * the seek bar as progress minus 100.
     */
    private var rssiThreshhold = -100

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_beacon_scan, container, false)
    }

    override fun onViewCreated(view:View?, savedInstanceState:Bundle?){
        mscanner = BluetoothLeScannerCompat.getScanner()
        mBeaconList = view?.findViewById(R.id.beaconList)

        // The slide-in animator runs as rows are added, and a change duration of 50 ms keeps
        // updates to existing rows quick.
        requireView().findViewById<RecyclerView>(R.id.beaconList).itemAnimator = SlideInDownAnimator()
        requireView().findViewById<RecyclerView>(R.id.beaconList).itemAnimator!!.changeDuration = 50

        beaconAdapter =RecycleBeaconAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.beaconList).adapter = beaconAdapter
        requireView().findViewById<RecyclerView>(R.id.beaconList).layoutManager = LinearLayoutManager(context)

        // Starting a scan clears the adapter first, so the list holds only results from the new
        // scan. The button label always names the opposite action.
        requireView().findViewById<Button>(R.id.btnScan).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                if(isScanning){
                    requireView().findViewById<Button>(R.id.btnScan).text = getString(R.string.start_scan)
                    if(mscanner!=null)
                        // stopScan must receive the same scanCallback object that startScan was
                        // given, so that the scanner can match the two calls.
                        mscanner!!.stopScan(scanCallback)
                    isScanning = false
                }else{
                    if(beaconAdapter!=null)
                        beaconAdapter!!.clear()
                    startBleScan()
                    requireView().findViewById<Button>(R.id.btnScan).text = getString(R.string.stop_scan)
                    isScanning = true
                }
            }
        })

        // Pulling to refresh only empties the list and does not stop a running scan. The spinner
        // is turned off at once because no loading follows.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                if(beaconAdapter!=null)
                    beaconAdapter!!.clear()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        })

        requireView().findViewById<SeekBar>(R.id.rssiSeekBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress value is shifted into the negative RSSI range: progress 30 gives a
                // threshold of -70.
                rssiThreshhold = progress - 100
                requireView().findViewById<TextView>(R.id.tvRssiFilter).text = "RSSI: $rssiThreshhold"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * The scan stops while the fragment is paused, but isScanning stays true so that onResume can
     * start it again.
     */
    override fun onPause() {
        super.onPause()
        if(mscanner!=null)
            mscanner!!.stopScan(scanCallback)
    }

    override fun onResume() {
        super.onResume()
        if(isScanning) {
            startBleScan()
        }
    }

    /**
     * Uses low-latency mode with hardware batching off, so results arrive one at a time through
     * onScanResult.
     */
    private fun startBleScan(){
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setUseHardwareBatchingIfSupported(false)
            .build()

        val beaconFilters = mutableListOf<ScanFilter>()

        beaconFilters.add(ScanFilter.Builder()
            .build())

        try {
            if(mscanner!=null)
                // No filters are passed, so every advertisement reaches the callback, and the RSSI
                // and prefix checks there do all the selecting. Any exception from startScan is
                // caught and discarded.
                mscanner!!.startScan(null, settings, scanCallback)
        }catch(e:Exception){}
    }

    /**
     * Only onScanResult is overridden. The comparison is strict: with a threshold of -70, an RSSI
     * of -75 is dropped and -70 is kept.
     */
    private var scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (result.rssi < rssiThreshhold) {
                return
            }

            // The four parsers are independent and each one adds its own Tag when its prefix
            // matches.
            parseOkey(result)
            parseIbs01(result)
            parseIbs02(result)
            parseCustom(result)
        }
    }

    /**
     * Reads manufacturer key 89 and checks two prefixes, 0x80 0xbc and 0x81 0xbc. Both blocks
     * share one Tag, and since the prefixes differ, at most one block adds it.
     */
    private fun parseIbs01(result: ScanResult) {
        var tag = Tag(
            result.device.address,
            result.rssi,
            "Unkown",
            Date(),
            result.scanRecord!!.bytes
        )
        val bs = result.scanRecord?.getManufacturerSpecificData(89)
        if(bs!=null) {
            try {
                // Little-endian layout: offset 2 is voltage in hundredths, 4 is an event byte, 5
                // is temperature in hundredths, 7 is humidity and 11 is a type byte. A payload
                // shorter than 12 bytes throws, and the exception is logged without adding a Tag.
                if(0x80.toByte() == bs[0] && 0xbc.toByte() == bs[1]) {
                    val type: Byte = bs[11]
                    when (type.toInt()) {
                        6   -> tag.type = "iBS01G"
                        4   -> tag.type = "iBS01H"
                        else -> tag.type = "iBS01"
                    }
                    tag.payload = bs

                    val b = ByteBuffer.wrap(bs)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    // For example, bytes 0x2C 0x01 at offset 2 give 300, which yields the voltage
                    // "3.0".
                    val rawV = b.getShort(2)
                    val event = b.get(4)
                    val rawT = b.getShort(5)
                    val rawH = b.getShort(7)
                    // The event byte is formatted as two uppercase hex digits, so 10 becomes "0A".
                    tag.event = java.lang.String.format("%02X",event)
                    tag.voltage = (rawV / 100f).toString()
                    Log.d(TAG, "v: " + rawV + ", temp: " + rawT + ", lastSeen: " + tag.lastSeen)
                    // 0xffff as a Short is -1, which this code treats as absent. Only when both
                    // temperature and humidity differ from -1 are they stored, and the type is
                    // then replaced by iBS01T whatever the type byte said. For example, rawT 2534
                    // gives "25.34".
                    if (0xffff.toShort() != rawH && 0xffff.toShort() != rawT) {
                        tag.type = "iBS01T"
                        tag.temp = ((rawT)/100f).toString()
                        tag.humidity = rawH.toString()
                    }
                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }
        if(bs!=null) {
            try {
                if(0x81.toByte() == bs[0] && 0xbc.toByte() == bs[1]) {
                    tag.type = "iBS01RG"
                    tag.payload = bs

                    val b = ByteBuffer.wrap(bs)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val rawV = b.getShort(2)
                    // low 12 bits: voltage, high 4 bits: activity
                    val v = rawV.toInt().and(0x0fff)
                    // The sign bits that toInt() extends are masked off after the shift, so act
                    // runs from 0 to 15. For 0x8123, v = 0x123 = 291 gives voltage "2.91" and
                    // act is 8.
                    val act = rawV.toInt().shr(12).and(0x0f)

                    // Nine signed little-endian shorts at offsets 4 to 20 require a payload of at
                    // least 22 bytes. They are logged in groups of three and stored in order in
                    // tag.accels.
                    val t0 = b.getShort(4)
                    val t1 = b.getShort(6)
                    val t2 = b.getShort(8)
                    val t3 = b.getShort(10)
                    val t4 = b.getShort(12)
                    val t5 = b.getShort(14)
                    val t6 = b.getShort(16)
                    val t7 = b.getShort(18)
                    val t8 = b.getShort(20)
                    Log.d(TAG, "voltage: " + v + " act: " + act + " (" + t0 + ", " + t1 + ", " + t2 + ") (" + t3 + ", " + t4 + ", " + t5 + ") (" + t6 + ", " + t7 + ", " + t8 + ")")
                    tag.voltage = (v.toFloat()/100).toString()
                    tag.act = act
                    tag.accels = arrayOf(t0, t1, t2, t3, t4, t5, t6, t7, t8)
                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }
    }

    /**
     * Reads manufacturer key 13 and checks three prefixes: 0x83 0xbc, 0x82 0xbc and 0x81 0xbc.
     * Each prefix is handled by its own try block, so an error in one block does not skip the
     * others.
     */
    private fun parseIbs02(result: ScanResult) {
        var tag = Tag(
            result.device.address,
            result.rssi,
            "Unkown",
            Date(),
            result.scanRecord!!.bytes
        )
        val d =result.scanRecord?.getManufacturerSpecificData(13)
        try{
            if(d!=null && 0x83.toByte() == d[0] && 0xbc.toByte() == d[1]) {
                // Byte 11 picks the model name, and any value not listed gives "Unknown".
                val type = d[11]
                when(type.toInt()){
                    0x00    -> tag.type = "iBS02"
                    0x01    -> tag.type = "iBS02PIR"
                    0x02    -> tag.type = "iBS02IR"
                    0x04    -> tag.type = "iBS02H"
                    0x05    -> tag.type = "iRS01T"
                    0x10    -> tag.type = "iBS03"
                    0x15    -> tag.type = "iBS03T"
                    0x19    -> tag.type = "iBS04"
                    0x18    -> tag.type = "iBS04i"
                    0x20    -> tag.type = "iRS02"
                    0x16    -> tag.type = "iBS03G"
                    else  -> tag.type = "Unknown"
                }
                tag.payload = d
                val b = ByteBuffer.wrap(d)
                b.order(ByteOrder.LITTLE_ENDIAN)
                val rawV = b.getShort(2)
                val event = b.get(4)
                val rawT = b.getShort(5)
                val rawH = b.getShort(7)
                tag.event = java.lang.String.format("%02X",event)
                tag.voltage = (rawV / 100f).toString()
                Log.d(TAG, "iBS02 type: " + d[11].toInt() + " v: " + rawV + ", temp: " + rawT + ", lastSeen: " + tag.lastSeen)
                // Unlike parseIbs01, the two fields are checked separately here. Humidity is kept
                // unless it is -1. Temperature is kept whenever rawT/100 is above -100, so rawT
                // -10000 is dropped but -1 is stored as "-0.01".
                if (0xffff.toShort() != rawH)
                    tag.humidity = rawH.toString()
                if(rawT/100f > -100){
                    tag.temp = ((rawT)/100f).toString()
                }
                // For the iBS04i type only, the key-76 data is also read when it starts with 0x02
                // 0x15. This has its own try block, so a short record there still lets the Tag be
                // added below.
                if(tag.type == "iBS04i"){
                    val appleR = result.scanRecord?.getManufacturerSpecificData(76)
                    if(appleR!=null) {
                        try {
                            if(0x02.toByte() == appleR[0] && 0x15.toByte() == appleR[1]) {
                                tag.aplPayload = appleR.toHexStr()
                                tag.uuid =
                                    appleR.copyOfRange(2, 18).toHexStr()
                                // These fields are big-endian, unlike the little-endian sensor
                                // fields. Bytes 2 to 17 become the uuid hex string, and major and
                                // minor are masked to 0 to 65535: bytes 0xFF 0xFE read as -2 and
                                // become 65534. Byte 22 keeps its sign as meas_tx.
                                val b = ByteBuffer.wrap(appleR)
                                    .order(ByteOrder.BIG_ENDIAN)
                                tag.major = (b.getShort(18).toInt().and(0xffff))
                                tag.minor = (b.getShort(20).toInt().and(0xffff))
                                tag.meas_tx = b.get(22).toInt()
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "ex: " + e)
                        }
                    }
                }
                beaconAdapter!!.addItem(tag)
            }
        }catch(e:Exception){
            Log.d(TAG,"ex: " + e)
        }

        if(d!=null) {
            try {
                // This variant maps only four type values, and temperature and humidity are stored
                // together only when neither is -1, as in parseIbs01.
                if(0x82.toByte() == d[0] && 0xbc.toByte() == d[1]) {
                    val type = d[11]
                    when(type.toInt()){
                        0x00    -> tag.type = "iBS02-RS"
                        0x01    -> tag.type = "iBS02PIR-RS"
                        0x02    -> tag.type = "iBS02IR-RS"
                        0x04    -> tag.type = "iBS02H-RS"
                        else  -> tag.type = "Unknown"
                    }
                    tag.payload = d
                    val b = ByteBuffer.wrap(d)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val rawV = b.getShort(2)
                    val event = b.get(4)
                    val rawT = b.getShort(5)
                    val rawH = b.getShort(7)
                    val rawL = b.getShort(9)
                    tag.event = java.lang.String.format("%02X",event)
                    tag.voltage = (rawV / 100f).toString()
                    Log.d(TAG, "v: " + rawV + ", temp: " + rawT + ", lastSeen: " + tag.lastSeen)
                    if (0xffff.toShort() != rawH && 0xffff.toShort() != rawT) {
                        tag.temp = ((rawT)/100f).toString()
                        tag.humidity = rawH.toString()
                    }
                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }

        if(d!=null) {
            try {
                // Uses the same layout as the iBS01RG block in parseIbs01: the low 12 bits of
                // offset 2 give the voltage and the high 4 bits give the activity, followed by
                // nine shorts from offset 4.
                if(0x81.toByte() == d[0] && 0xbc.toByte() == d[1]) {
                    tag.type = "iBS03RG"
                    tag.payload = d
                    val b = ByteBuffer.wrap(d)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val rawV = b.getShort(2)
                    // low 12 bits: voltage, high 4 bits: activity
                    val v: Int = (rawV.toInt().and(0x0fff))
                    val act: Int = (rawV.toInt().shr(12).and(0x0f))
                    val t0 = b.getShort(4)
                    val t1 = b.getShort(6)
                    val t2 = b.getShort(8)
                    val t3 = b.getShort(10)
                    val t4 = b.getShort(12)
                    val t5 = b.getShort(14)
                    val t6 = b.getShort(16)
                    val t7 = b.getShort(18)
                    val t8 = b.getShort(20)
                    Log.d(TAG, "iBS03RG voltage: " + v + " act: " + act + " (" + t0 + ", " + t1 + ", " + t2 + ") (" + t3 + ", " + t4 + ", " + t5 + ") (" + t6 + ", " + t7 + ", " + t8 + ")")
                    tag.voltage = (v.toFloat()/100).toString()
                    tag.act = act
                    tag.accels = arrayOf(t0, t1, t2, t3, t4, t5, t6, t7, t8)
                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }
    }

    /**
     * Accepts key-76 data that starts with 0x02 0x15 only when the advertised device name is
     * exactly iBS04 or iBS04i. A null name matches neither. Either name gives the type "iBS04i
     * Config".
     */
    private fun parseOkey(result: ScanResult) {
        var tag = Tag(
            result.device.address,
            result.rssi,
            "Unkown",
            Date(),
            result.scanRecord!!.bytes
        )
        val a =result.scanRecord?.getManufacturerSpecificData(76)
        try{
            if(a!=null && 0x02.toByte() == a[0] && 0x15.toByte() == a[1]) {
                if(result.scanRecord?.deviceName.equals("iBS04") ||
                    result.scanRecord?.deviceName.equals("iBS04i")){
                    tag.aplPayload = a.toHexStr()
                    tag.uuid = a.copyOfRange(2, 18).toHexStr()
                    val b = ByteBuffer.wrap(a).order(ByteOrder.BIG_ENDIAN)
                    // Masking turns the signed big-endian shorts into the range 0 to 65535. Byte
                    // 22 stays signed.
                    tag.major = (b.getShort(18).toInt().and(0xffff))
                    tag.minor = (b.getShort(20).toInt().and(0xffff))
                    tag.meas_tx = b.get(22).toInt()
                    tag.type = "iBS04i Config"

                    beaconAdapter!!.addItem(tag)
                }
            }
        }catch(e:Exception){Log.d(TAG,"ex: " + e)}
    }

    /**
     * Checks key 13 for the prefix 0x84 0xbc and key 89 for the prefix 0x40 0xbc. Both blocks fill
     * the same Tag object.
     */
    private fun parseCustom(result: ScanResult) {
        var tag = Tag(
            result.device.address,
            result.rssi,
            "Unkown",
            Date(),
            result.scanRecord!!.bytes
        )

        var d =result.scanRecord?.getManufacturerSpecificData(13)
        if(d!=null) {
            try {
                if(0x84.toByte() == d[0] && 0xbc.toByte() == d[1]) {
                    tag.type = "BeeHive"
                    tag.payload = d
                    val b = ByteBuffer.wrap(d)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val rawV = b.getShort(2)
                    val event = b.get(4)
                    // The two counts are signed little-endian shorts stored as decimal strings, so
                    // 0xFFFF would appear as "-1".
                    val rawHI = b.getShort(5)
                    val rawLO = b.getShort(7)
                    tag.event = java.lang.String.format("%02X",event)
                    tag.voltage = (rawV / 100f).toString()
                    tag.hiCnt = (rawHI.toString())
                    tag.loCnt = (rawLO.toString())
                    Log.d(TAG, "v: " + rawV + ", hi: " + rawHI + " lo: " + rawLO + ", lastSeen: " + tag.lastSeen)

                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }

        // d is reused for key 89. For this prefix only the voltage and the event byte are decoded,
        // so the payload needs at least 5 bytes.
        d =result.scanRecord?.getManufacturerSpecificData(89)
        if(d!=null) {
            try {
                if(0x40.toByte() == d[0] && 0xbc.toByte() == d[1]) {
                    tag.type = "Tool Lamp"
                    tag.payload = d
                    val b = ByteBuffer.wrap(d)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val rawV = b.getShort(2)
                    val event = b.get(4)
                    tag.event = java.lang.String.format("%02X",event)
                    tag.voltage = (rawV / 100f).toString()
                    beaconAdapter!!.addItem(tag)
                }
            } catch (e: Exception) {
                Log.d(TAG, "ex: " + e)
            }
        }
    }

    companion object {
        /**
         * Tag used by every Log.d call in this fragment.
         */
        private var TAG = "BeaconScan"
    }
}
