package com.drasarix.tag.igstagconfig.events

/**
 * Get custom user data event
 */
data class GetUserDataEvt(val userData: Int)
