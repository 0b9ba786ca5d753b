package com.drasarix.tag.igstagconfig.events

/**
 * Event for a successfully set minor value.
 * @param minor Value of minor.
 */
data class SetOkeyMinorEvt(val minor: Int)
