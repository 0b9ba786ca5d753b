/*
 * Wraps one integer power value as an immutable value with data class equality.
 */
package com.drasarix.tag.igstagconfig.events

data class SetIrPwrEvt( val pwr:Int)
