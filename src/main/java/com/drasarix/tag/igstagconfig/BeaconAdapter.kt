/*
 * Backs a list view of scanned tags, with addItem keeping one entry per MAC address. Callers feed
 * tags through addItem, which updates or appends and then refreshes the list, or empty the list
 * with clear. getView then builds each row from the tag at that position, including a summary line
 * whose fields depend on the tag's type string.
 */
package com.drasarix.tag.igstagconfig

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.drasarix.tag.igstagconfig.models.Tag

class BeaconAdapter(var context: Context) : BaseAdapter(){

    var tagList: MutableList<Tag> = mutableListOf()
    override fun getCount(): Int {
        return tagList.count()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val tag = tagList[position]
        // A fresh row is inflated on every call, and convertView is never reused.
        val v = LayoutInflater.from(context).inflate(R.layout.beacon_item, parent, false)
        v.findViewById<TextView>(R.id.tvMac).text = tag.mac+" ("+tag.type+")"
        v.findViewById<TextView>(R.id.tvRssi).text = tag.rssi.toString()
        v.findViewById<TextView>(R.id.tvLastSeen).text = "Last Seen: "+tag.lastSeen
        v.findViewById<TextView>(R.id.tvPayload).text = tag.payload.toHexStr()
        var message = ""
        // Types not listed here leave the summary line empty.
        when(tag.type){
            "iBS01T", "iRS01T", "iBS02T" -> {
                message = "Batt: "+tag.voltage+"V"+
                        " Event: "+tag.event+
                        " Temp: "+tag.temp+"°C"+
                        " RH: "+tag.humidity+"% "
            }
            "iBS02 IR", "iBS01", "iBS02 PIR", "Tool Lamp" -> {
                message = "Batt: "+tag.voltage+"V"+
                        " Event: "+tag.event
            }
            "BeeHive" -> {
                message = "Batt: "+tag.voltage+"V"+
                        " Event: "+tag.event+
                        " Hi:"+tag.hiCnt+
                        " Lo:"+tag.loCnt
            }
            "iBS01RG" -> {
                // This case reads accels[0] through accels[8], so an iBS01RG tag with fewer than
                // nine values throws here.
                message = "Batt: "+tag.voltage+"V"+
                        " Act: "+tag.act+
                        " Accels: ("+tag.accels[0]+", "+tag.accels[1]+", "+tag.accels[2]+")"+
                        " ("+tag.accels[3]+", "+tag.accels[4]+", "+tag.accels[5]+")"+
                        " ("+tag.accels[6]+","+tag.accels[7]+","+tag.accels[8]+")"
            }
        }
        v.findViewById<TextView>(R.id.tvMsg).text = message
        return v
    }

    override fun getItem(position: Int): Any? {
        return tagList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so once the list changes an id follows the row slot, not the tag.
        return position.toLong()
    }

    fun addItem(tag:Tag):Int{
        Log.d(TAG, "add Tag: $tag")
        // Matching is by MAC only. With A and B listed, a newer reading for B overwrites slot 1
        // and returns 1, while a new MAC is appended and its slot, here 2, is returned.
        var index = tagList.indexOfFirst { it.mac == tag.mac }
        if(index < 0) {
            tagList.add(tag)
            index = tagList.indexOfFirst { it == tag }
        } else {
            tagList[index] = tag
        }
        notifyDataSetChanged()
        return index
    }

    fun clear(){
        tagList.clear()
        notifyDataSetChanged()
    }

    companion object {
        private var TAG = "BeaconAdapter"
    }
}
