package com.drasarix.tag.igstagconfig.events

/**
 * Event for a successfully set major value.
 * @param major Value of major.
 */
data class SetOkeyMajorEvt(val major: Int)
