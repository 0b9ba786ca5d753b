package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one integer period as an immutable value with data class equality.
 */
data class SetLoraUplinkPeroidEvt( val period:Int)
