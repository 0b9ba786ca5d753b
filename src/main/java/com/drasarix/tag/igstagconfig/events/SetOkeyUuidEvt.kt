package com.drasarix.tag.igstagconfig.events

/**
 * Event for a successfully set UUID value.
 * @param uuid Value of UUID.
 */
data class SetOkeyUuidEvt(val uuid: String)
