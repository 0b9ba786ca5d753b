/*
 * Immutable holder pairing a raw instance byte array with an integer txPwr value.
 */
package com.drasarix.tag.igstagconfig.events

data class GetEddyInstanceTxPwrEvt(val instance: ByteArray, val txPwr: Int)
