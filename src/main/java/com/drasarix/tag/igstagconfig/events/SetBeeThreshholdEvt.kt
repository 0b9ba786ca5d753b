/*
 * Holds a high and a low integer threshold as one immutable value, compared field by field as a
 * data class.
 */
package com.drasarix.tag.igstagconfig.events

data class SetBeeThreshholdEvt(val hi:Int, val lo:Int)
