/*
 * Immutable holder pairing an integer mode with two integer values, duty1 and duty2.
 */
package com.drasarix.tag.igstagconfig.events

data class GetBeaconModeEvt(val mode: Int, val duty1: Int, val duty2: Int)
