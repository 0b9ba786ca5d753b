/*
 * Feeds a RecyclerView with one row per tag, keyed by MAC address. addItem either appends a new
 * tag or replaces the entry with the same mac, then asks the view to refresh, and clear empties
 * the list. onCreateViewHolder inflates beacon_item rows, the ViewHolder caches their five
 * TextViews, and onBindViewHolder fills them from the tag at the bound position. The status line
 * is an HTML string whose fields depend on the tag's type, rendered through Html.fromHtml. tagList
 * is the single backing store that getItemCount and every bind read directly.
 */
package com.drasarix.tag.igstagconfig

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.drasarix.tag.igstagconfig.models.Tag

/**
 * context is used only to obtain a LayoutInflater when new rows are created.
 */
class RecycleBeaconAdapter(var context: Context): RecyclerView.Adapter<RecycleBeaconAdapter.ViewHolder>() {
    /**
     * Positions handed to the adapter index straight into this list, which holds at most one entry
     * per mac as long as entries are added through addItem.
     */
    var tagList: MutableList<Tag> = mutableListOf()

    /**
     * Looks up the row's views once at construction, so a bind only sets text; each id is expected
     * to exist in the beacon_item layout.
     */
    class ViewHolder: RecyclerView.ViewHolder {
        var tvMac: TextView
        var tvRssi: TextView
        var tvPayload: TextView
        var tvMsg: TextView
        var tvLastSeen: TextView
        var view: View
        constructor(view: View): super(view) {
            this.view = view
            tvMac = view.findViewById(R.id.tvMac)
            tvRssi = view.findViewById(R.id.tvRssi)
            tvPayload = view.findViewById(R.id.tvPayload)
            tvMsg = view.findViewById(R.id.tvMsg)
            tvLastSeen = view.findViewById(R.id.tvLastSeen)
        }
    }

    /**
     * position must lie within tagList, since get throws for an out-of-range index.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        var tag = tagList.get(position)
        holder?.tvMac?.text = tag.mac + " (" + tag.type + ")"
        // The RSSI number is wrapped in big so it renders larger than its unit; for example, -67
        // appears as a large -67 followed by dBm.
        holder?.tvRssi?.text = Html.fromHtml("<big>"+tag.rssi+"</big> dBm")
        holder?.tvLastSeen?.text = "Last Seen: " + tag.lastSeen
        holder?.tvPayload?.text = tag.payload.toHexStr()
        // A type not listed in the when leaves msg empty, so tvMsg is blanked rather than keeping
        // the text from a row this holder showed earlier.
        var msg = ""
        when (tag.type) {
            "iBS03G" , "iBS03" , "iBS03T" ->
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                        "Event: <big><b>" + tag.event + "</b></big> " +
                        "Temp: <big><b>" + tag.temp + "°C</b>"
            "iBS01", "iBS04", "iBS01G", "iBS01H", "iBS02H", "iBS02PIR", "iBS02IR", "iBS02IR-RS","iBS02H-RS","iBS02PIR-RS"->
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                "Event: <big><b>" + tag.event+ "</b></big>"
            "iBS01T", "iBS02T", "iRS01T","iRS02" ->
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                        "Event: <big><b>" + tag.event + "</b></big> " +
                        "Temp: <big><b>" + tag.temp + "°C</b></big> " +
                        "RH: <big><b>" + tag.humidity + "%</b></big>"
            "BeeHive"-> {
                // BeeHive rows show the hiCnt and loCnt counters where other types show
                // temperature or humidity.
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                        "Event: <big><b>" + tag.event + "</b></big> " +
                        "Hi:<big><b>" + tag.hiCnt + "</b></big> " +
                        "Lo:<big><b>" + tag.loCnt + "</b></big>"
            }
            "iBS01RG", "iBS03RG"-> {
                // Reads accels[0..8] as three triples, so accels needs at least nine entries.
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                        "Act: <big><b>" + tag.act + "</b></big> " +
                        "Accels: <big><b>" +
                                "(" + tag.accels[0] + ", " + tag.accels[1] + ", " + tag.accels[2] + ") " +
                                "(" + tag.accels[3] + ", " + tag.accels[4] + ", " + tag.accels[5] + ") " +
                                "(" + tag.accels[6] + "," + tag.accels[7] + "," + tag.accels[8] + ")" + "</b></big>"
            }
            "Tool Lamp" -> {
                msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                        "Event: <big><b>" + tag.event + "</b></big>"
            }
            "iBS04i Config" -> msg = tag.aplPayload +
                        "<br/>UUID: " + tag.uuid +
                        " Major: " + tag.major +
                        " Minor: " + tag.minor +
                        " Meas Tx:" + tag.meas_tx
            "iBS04i" -> msg = "Batt: <big><b>" + tag.voltage + "V</b></big> " +
                    "Event: <big><b>" + tag.event + "</b></big><br/>" +
                        tag.aplPayload +
                        "<br/>UUID: " + tag.uuid +
                        " Major: " + tag.major +
                        " Minor: " + tag.minor +
                        " Meas Tx:" + tag.meas_tx
        }
        // Each branch builds markup with big, b and br tags, which fromHtml turns into styled
        // text.
        holder?.tvMsg?.text = Html.fromHtml(msg)
    }

    /**
     * parent supplies the layout params, but attachToRoot is false because RecyclerView attaches
     * the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        Log.d(TAG, "onCreateViewHolder")
        var view = LayoutInflater.from(context).inflate(R.layout.beacon_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tagList.size
    }

    /**
     * Upserts by mac and returns the resulting position. For example, with tags A and B listed, a
     * new reading from B's mac replaces index 1 and returns 1, while an unseen mac is appended and
     * returns 2.
     */
    fun addItem(tag: Tag): Int {
        var index = tagList.indexOfFirst { item -> item.mac == tag.mac }
        if(index < 0) {
            tagList.add(tag)
            // After an append the new tag is last, and this equality search locates it.
            index = tagList.indexOfFirst { item -> item == tag }
        } else {
            tagList.set(index, tag)
        }
        Log.d(TAG, "add Tag ($index): $tag ")
        // notifyDataSetChanged rebinds every row, which also covers a freshly appended row that
        // notifyItemChanged alone would not insert.
        notifyItemChanged(index)
        notifyDataSetChanged()
        return index
    }

    /**
     * Empties the list and redraws, leaving no rows until addItem is called again.
     */
    fun clear() {
        tagList.clear()
        notifyDataSetChanged()
    }

    companion object {
        private var TAG = RecycleBeaconAdapter::class.java.simpleName
    }
}
