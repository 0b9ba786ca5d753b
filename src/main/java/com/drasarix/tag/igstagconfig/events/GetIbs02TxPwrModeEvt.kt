/*
 * Immutable holder wrapping one integer pwrMode as an event value with value-based equality.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIbs02TxPwrModeEvt(val pwrMode: Int)
