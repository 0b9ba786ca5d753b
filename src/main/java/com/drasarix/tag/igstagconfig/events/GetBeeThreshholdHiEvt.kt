/*
 * Immutable holder wrapping one integer th; a separate type from the Lo counterpart.
 */
package com.drasarix.tag.igstagconfig.events

data class GetBeeThreshholdHiEvt(val th: Int)
