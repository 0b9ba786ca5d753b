package com.drasarix.tag.igstagconfig.models

import java.util.Date

/**
 * Contains advertisement information for peripherals.
 * @param mac : BD_ADDR for the advertising peripheral.
 * @param rssi: RSSI for the advertising peripheral.
 * @param lastSeen: Time of the last advertisement.
 * @param payload: Contains raw scanRecord for the advertising peripheral.
 * @param type: Advertisement type.
 * @param act: Scan counter value.
 * @param major: IBeacon Major. (Only if type is IBEACON)
 * @param minor: IBeacon Minor. (Only if type is IBEACON)
 * @param meas_tx: IBeacon Measured Tx Power. (Only if type is IBEACON)
 * @param temp: Temperature from TLM packets.
 * @param humidity: Humidity from OKTAG packets.
 * @param voltage: Voltage from OKTAG packets.
 * @param event: Event flag from EBEACON packets.
 * @param hiCnt: Event counter for OKTAG.
 * @param loCnt: Event counter for OKTAG.
 * @param accels: Accelerometer values from OKTAG.
 * @param uuid: IBeacon UUID. (Only if packet is IBEACON)
 * @param aplPayload: Advertising payload for TLM packets. (Only if packet is TLM)
 */
data class Tag(var mac: String, var rssi: Int, var type: String = "", var lastSeen: Date, var payload: ByteArray) {
    /**
     * These body properties sit outside the primary constructor, so equals, hashCode, toString and
     * copy ignore them, and a copy starts them again at their defaults.
     */
    var act: Int = 0
    var major: Int = 0
    var meas_tx: Int = 0
    var minor: Int = 0
    var temp: String = "" // Temperature from TLM.
    var humidity: String = ""
    var voltage: String = ""
    var event: String = ""
    var hiCnt: String = ""
    var loCnt: String = ""
    /**
     * Starts as an empty array, so check its size before indexing.
     */
    var accels = emptyArray<Short>()    // For OKTAG.
    var uuid: String = ""
    var aplPayload: String = "" // For TLM.
}
