package com.drasarix.tag.igstagconfig.events

/**
 * Get Object Key UUID event
 */
data class GetOkeyUuidEvt(val uuid: String)
