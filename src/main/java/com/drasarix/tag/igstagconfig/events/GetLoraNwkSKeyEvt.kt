package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora Network Session Key event
 */
data class GetLoraNwkSKeyEvt(val v: String)
