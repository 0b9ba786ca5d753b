package com.drasarix.tag.igstagconfig.events

/**
 * Wraps one string, appEui, as an immutable value compared by content.
 */
data class SetLoraAppEuiEvt( val appEui:String)
