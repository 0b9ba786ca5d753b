package com.drasarix.tag.igstagconfig.events

/**
 * Get IR threshhold event
 */
data class GetIrThreshholdEvt(val th: Int) {
}
