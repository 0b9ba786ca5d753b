package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora device address event
 */
data class GetLoraDevAddrEvt(val v: String)
