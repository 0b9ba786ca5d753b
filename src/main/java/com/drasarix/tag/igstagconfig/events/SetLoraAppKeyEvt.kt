package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one string, appKey, as an immutable value compared by content.
 */
data class SetLoraAppKeyEvt( val appKey:String)
