/*
 * Immutable holder wrapping a raw namespace byte array as a single event value.
 */
package com.drasarix.tag.igstagconfig.events

data class GetEddyNamespaceEvt(val namespace: ByteArray)
