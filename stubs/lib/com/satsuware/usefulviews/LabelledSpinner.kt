// Stand-in for the labelled spinner view that fragment_beacon_mode's beaconMode uses, which no
// registry here serves: a label (the layout's android:text) above a Spinner.
package com.satsuware.usefulviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

class LabelledSpinner(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val spinner = Spinner(context)

    init {
        orientation = VERTICAL
        val label = TextView(context)
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        label.text = a.getText(0)
        a.recycle()
        addView(label)
        addView(spinner)
    }

    fun setItemsArray(arrayResId: Int) {
        val adapter = ArrayAdapter.createFromResource(context, arrayResId, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    fun setSelection(position: Int) {
        spinner.setSelection(position)
    }
}
