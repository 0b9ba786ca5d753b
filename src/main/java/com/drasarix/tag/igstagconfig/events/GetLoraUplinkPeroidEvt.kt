package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora uplink period event
 */
data class GetLoraUplinkPeroidEvt(val period: Int)
