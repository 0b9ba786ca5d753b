/*
 * Immutable holder grouping txPwr, advIntv, fastAdvInterval and fastAdvDuration integers into one
 * event value.
 */
package com.drasarix.tag.igstagconfig.events

data class GetAdvIntervalEvt(val txPwr: Int, val advIntv: Int, val fastAdvInterval: Int, val fastAdvDuration: Int)
