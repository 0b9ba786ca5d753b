/*
 * Wraps one integer, th, as an immutable value with data class equality.
 */
package com.drasarix.tag.igstagconfig.events

data class SetIrThreshholdEvt( val th:Int)
