package com.drasarix.tag.igstagconfig.events

/**
 * duty1 and duty2 default to 2 when a caller gives only the mode. BeaconModeFragment also gives the
 * advertising flags (0x06 or 0x04) and no extra data; MainActivity forwards only mode and duty1.
 */
data class SetBeaconModeEvt(val mode:Int, val duty1: Int = 2, val duty2: Int = 2, val flags: Int = 0x06, val extra: ByteArray? = null)
