/*
 * Immutable holder wrapping one integer pwr as an event value with value-based equality.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIrPwrEvt(val pwr: Int)
