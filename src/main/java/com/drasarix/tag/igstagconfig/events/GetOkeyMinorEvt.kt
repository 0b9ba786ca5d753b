package com.drasarix.tag.igstagconfig.events

/**
 * Get Object Key Minor event
 */
data class GetOkeyMinorEvt(val minor: Int)
