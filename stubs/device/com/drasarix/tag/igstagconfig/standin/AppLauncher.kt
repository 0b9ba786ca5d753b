// The start command's entry: runs the app under Robolectric as a phone would, with stand-in tags
// in range, and prints what the screen shows.
package com.drasarix.tag.igstagconfig.standin

import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.drasarix.tag.igstagconfig.R
import com.drasarix.tag.igstagconfig.standin.StandInTag.Companion.bytes
import com.drasarix.tag.igstagconfig.view.SlidingTabLayout

import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val tags = listOf(
            StandInTag("C0:00:00:00:01:01", "iBS01T", "iBS01T",
                mapOf(0x59 to bytes(0x80, 0xBC, 0x2C, 0x01, 0x00, 0xC4, 0x09, 0x37, 0x00, 0, 0, 0x05))),
            StandInTag("C0:00:00:00:02:01", "iBS02IR", "iBS02IR",
                mapOf(0x0D to bytes(0x83, 0xBC, 0x18, 0x01, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0x02))),
            StandInTag("C0:00:00:00:03:01", "iBS03", "iBS03",
                mapOf(0x0D to bytes(0x83, 0xBC, 0x2A, 0x01, 0x00, 0xE8, 0x03, 0xFF, 0xFF, 0, 0, 0x10))))
        val activity = Phone.start().get()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Toolbar: ${toolbar.title} ${toolbar.subtitle}")
        val strip = activity.findViewById<SlidingTabLayout>(R.id.sliding_tabs).getChildAt(0) as LinearLayout
        println("Tabs: " + (0 until strip.childCount).joinToString(" | ") { (strip.getChildAt(it) as TextView).text })
        val scan = activity.findViewById<Button>(R.id.btnScan)
        println("Button: ${scan.text}")

        scan.performClick()
        tags.forEach { it.advertise() }
        Phone.idle()
        println("Button: ${scan.text}")
        Phone.scanRows(activity).forEach { println("Row: $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
