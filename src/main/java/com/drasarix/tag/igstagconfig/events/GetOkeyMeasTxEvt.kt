package com.drasarix.tag.igstagconfig.events

/**
 * Get Measured TX event
 */
data class GetOkeyMeasTxEvt(val meas: Int)
