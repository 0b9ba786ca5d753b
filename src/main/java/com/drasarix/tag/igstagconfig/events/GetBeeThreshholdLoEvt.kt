/*
 * Immutable holder wrapping one integer th; a separate type from the Hi counterpart.
 */
package com.drasarix.tag.igstagconfig.events

data class GetBeeThreshholdLoEvt(val th: Int)
