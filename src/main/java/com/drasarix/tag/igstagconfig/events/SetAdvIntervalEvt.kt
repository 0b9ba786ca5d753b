package com.drasarix.tag.igstagconfig.events

/**
 * Indicates TX Power and Advertising Interval settings has been saved
 */
data class SetAdvIntervalEvt(val txPwr: Int, val advIntv: Int)
