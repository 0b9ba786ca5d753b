package com.drasarix.tag.igstagconfig

import android.support.v4.app.Fragment
import android.view.View

/**
 * Two uppercase hex digits a byte, no separators: the form in which LoRa keys and UUIDs are shown
 * and typed, so parseHex turns it back into the same bytes.
 */
fun ByteArray.toHexStr(): String = joinToString("") { String.format("%02X", it) }

/**
 * The byte count, then the bytes in hex, for the log.
 */
fun ByteArray.toMsg(): String = "($size) " + joinToString(" ") { String.format("%02X", it) }

/**
 * Reads two hex digits a byte. Text that is not hex throws NumberFormatException.
 */
fun String.parseHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * support-fragment 28 has requireContext() but not requireView().
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view")
