package com.drasarix.tag.igstagconfig.events

/**
 * Event for a successfully set measured Tx power value.
 * @param meas Value of measured tx power.
 */
data class SetOkeyMeasTxEvt(val meas: Int)
