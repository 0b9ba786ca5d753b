package com.drasarix.tag.igstagconfig.events

/**
 * Indicates Advertising mode  change
 */
data class SetAdvModeEvt(val mode: Int)
