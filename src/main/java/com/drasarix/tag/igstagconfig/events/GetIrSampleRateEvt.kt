/*
 * Immutable holder wrapping one integer sr as an event value with value-based equality.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIrSampleRateEvt(val sr: Int)
