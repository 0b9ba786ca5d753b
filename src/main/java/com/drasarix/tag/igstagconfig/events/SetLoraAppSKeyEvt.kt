package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one string, v, as an immutable value compared by content.
 */
data class SetLoraAppSKeyEvt( val v:String)
