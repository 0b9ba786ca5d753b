/*
 * Immutable holder wrapping one integer report as an event value with value-based equality.
 */
package com.drasarix.tag.igstagconfig.events

data class GetIrReportEvt(val report: Int)
