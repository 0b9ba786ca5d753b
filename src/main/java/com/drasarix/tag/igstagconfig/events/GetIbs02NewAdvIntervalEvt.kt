/*
 * Immutable holder wrapping one integer advIntv, a distinct type from GetIbs02AdvIntervalEvt.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIbs02NewAdvIntervalEvt(val advIntv: Int)
