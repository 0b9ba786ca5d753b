/*
 * Immutable holder carrying three integer axis readings, ax, ay and az, as one event value.
 */
package com.drasarix.tag.igstagconfig.events

data class GetAccelReportEvt(val ax: Int, val ay: Int, val az: Int)
