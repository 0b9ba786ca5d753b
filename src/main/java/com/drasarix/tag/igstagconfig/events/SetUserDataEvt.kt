package com.drasarix.tag.igstagconfig.events

/**
 * Event for setting the user data value.
 * @param userData Value of user data.
 */
data class SetUserDataEvt(val userData: Int)
