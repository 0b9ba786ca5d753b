package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one integer, pwr, as an immutable value with data class equality.
 */
data class SetLoraTxPwrEvt( val pwr:Int)
