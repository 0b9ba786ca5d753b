package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora Application Key event
 */
data class GetLoraAppKeyEvt(val appKey: String)
