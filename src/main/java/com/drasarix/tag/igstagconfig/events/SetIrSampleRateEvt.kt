/*
 * Wraps one integer, sr, as an immutable value with data class equality.
 */
package com.drasarix.tag.igstagconfig.events

data class SetIrSampleRateEvt( val sr:Int)
