package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora Application Session Key event
 */
data class GetLoraAppSKeyEvt(val v: String)
