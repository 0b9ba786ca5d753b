/*
 * Immutable holder wrapping one integer mode as an event value with value-based equality.
 */
package com.drasarix.tag.igstagconfig.events

data class GetAdvModeEvt(val mode: Int)
