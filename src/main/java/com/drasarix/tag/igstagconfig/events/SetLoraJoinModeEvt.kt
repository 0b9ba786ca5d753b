package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one integer, v, as an immutable value with data class equality.
 */
data class SetLoraJoinModeEvt( val v:Int)
