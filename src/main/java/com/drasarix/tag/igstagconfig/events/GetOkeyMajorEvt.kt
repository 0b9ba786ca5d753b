package com.drasarix.tag.igstagconfig.events

/**
 * Get Object Key Major event
 */
data class GetOkeyMajorEvt(val major: Int)
