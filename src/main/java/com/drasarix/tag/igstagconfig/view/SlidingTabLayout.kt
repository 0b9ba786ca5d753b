/*
 * Builds one TextView tab per ViewPager page into a horizontal strip inside the scroll view.
 * Tapping a tab sets the pager's current item. The pager's page-change callback then calls
 * markTab, which restyles every tab and scrolls the chosen one into view.
 */
package com.drasarix.tag.igstagconfig.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of tabs, one for each page title of the ViewPager it is given. Tapping a tab shows its
 * page; the tab of the page shown is marked.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val mTabStrip = LinearLayout(context)

    init {
        // Lets the strip stretch to the scroll view's width, so the weighted tabs share that width
        // when they fit.
        isFillViewport = true
        addView(mTabStrip, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setViewPager(viewPager: ViewPager) {
        mTabStrip.removeAllViews()
        // A pager without an adapter leaves the strip empty and gets no listener.
        val adapter = viewPager.adapter ?: return
        // 12 dp converted to pixels; at density 2.0 each side gets 24 px.
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (position in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(position)
            tab.gravity = Gravity.CENTER
            tab.setTextColor(Color.BLACK)
            tab.setPadding(padding, padding, padding, padding)
            tab.setOnClickListener { viewPager.currentItem = position }
            // Width 0 with weight 1 gives each tab an equal share of the strip.
            mTabStrip.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                markTab(position)
            }
        })
        // Marks the page already showing, since onPageSelected fires only on a change.
        markTab(viewPager.currentItem)
    }

    private fun markTab(position: Int) {
        for (i in 0 until mTabStrip.childCount) {
            val tab = mTabStrip.getChildAt(i) as TextView
            tab.isSelected = i == position
            tab.setTypeface(null, if (i == position) Typeface.BOLD else Typeface.NORMAL)
            tab.setBackgroundColor(if (i == position) SELECTED_COLOR else Color.TRANSPARENT)
        }
        // A position without a tab gives null, and no scroll happens.
        mTabStrip.getChildAt(position)?.let { smoothScrollTo(it.left, 0) }
    }

    companion object {
        private val SELECTED_COLOR = Color.rgb(0xCF, 0xD8, 0xDC)
    }
}
