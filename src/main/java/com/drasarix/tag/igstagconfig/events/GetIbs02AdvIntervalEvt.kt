/*
 * Immutable holder wrapping one integer advIntv, a distinct type from GetIbs02NewAdvIntervalEvt.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIbs02AdvIntervalEvt(val advIntv: Int)
