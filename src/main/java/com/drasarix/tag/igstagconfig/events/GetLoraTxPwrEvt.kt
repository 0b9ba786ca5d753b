package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora TX power event
 */
data class GetLoraTxPwrEvt(val pwr: Int)
