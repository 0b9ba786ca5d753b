package com.drasarix.tag.igstagconfig.events

/**
 * Get Lora join mode event
 */
data class GetLoraJoinModeEvt(val v: Int)
