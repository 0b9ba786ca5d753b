package com.drasarix.tag.igstagconfig.events

/**
 * duty1 and duty2 default to 2 when a caller gives only the mode.
 */
data class SetBeaconModeEvt(val mode:Int, val duty1: Int = 2, val duty2: Int = 2)
