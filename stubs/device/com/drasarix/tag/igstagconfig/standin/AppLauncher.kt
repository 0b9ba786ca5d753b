// The start command's entry: runs the app under Robolectric as a phone would and prints what the
// screen shows.
package com.drasarix.tag.igstagconfig.standin

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.drasarix.tag.igstagconfig.R
import com.drasarix.tag.igstagconfig.RecycleBeaconAdapter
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
        val activity = Phone.start().get()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Toolbar: ${toolbar.title} ${toolbar.subtitle}")
        val strip = activity.findViewById<SlidingTabLayout>(R.id.sliding_tabs).getChildAt(0) as LinearLayout
        println("Tabs: " + (0 until strip.childCount).joinToString(" | ") { (strip.getChildAt(it) as TextView).text })
        val scan = activity.findViewById<Button>(R.id.btnScan)
        println("Button: ${scan.text}")

        scan.performClick()
        Phone.idle()
        println("Button: ${scan.text}")
        // Every row, also those scrolled below the screen's edge.
        val list = activity.findViewById<RecyclerView>(R.id.beaconList)
        val adapter = list.adapter as RecycleBeaconAdapter
        for (position in 0 until adapter.itemCount) {
            val row = adapter.onCreateViewHolder(list, 0)
            adapter.onBindViewHolder(row, position)
            println("Row: " + listOf(row.tvMac, row.tvRssi, row.tvMsg).joinToString(" / ") { it.text })
        }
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
