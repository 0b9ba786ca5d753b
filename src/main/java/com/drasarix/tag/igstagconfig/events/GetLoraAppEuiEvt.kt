package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora Application EUI event
 */
data class GetLoraAppEuiEvt(val appEui: String)
