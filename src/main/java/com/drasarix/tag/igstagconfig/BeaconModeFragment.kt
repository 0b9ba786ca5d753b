/*
 * Edits a device's beacon mode and Eddystone UID settings by exchanging EventBus events. Save
 * reads the three text fields and the mode spinner and posts set events. The Get events that
 * arrive while the view exists fill the same fields and spinner back in. Positions 1 and 2 both
 * post mode 1 and differ only in the last number, 0x06 or 0x04. An incoming mode 1 report shows as
 * position 2 when duty1 is zero, and as position 1 otherwise.
 */
package com.drasarix.tag.igstagconfig

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.drasarix.tag.igstagconfig.events.GetBeaconModeEvt
import com.drasarix.tag.igstagconfig.events.GetEddyInstanceTxPwrEvt
import com.drasarix.tag.igstagconfig.events.GetEddyNamespaceEvt
import com.drasarix.tag.igstagconfig.events.SetBeaconModeEvt
import com.drasarix.tag.igstagconfig.events.SetEddyUidEvt
import com.drasarix.tag.igstagconfig.models.DevInfo
import com.satsuware.usefulviews.LabelledSpinner

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BeaconModeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_beacon_mode, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order of beacon_mode_list gives the positions that the Save handler and the
        // GetBeaconModeEvt handler switch on.
        requireView().findViewById<LabelledSpinner>(R.id.beaconMode).setItemsArray(R.array.beacon_mode_list)
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Any parse failure, such as an empty TxRef field or non-hex text, is logged and shown,
            // and nothing is posted, even for mode 0, which uses none of these values.
            try {
                val txRefEddy = requireView().findViewById<EditText>(R.id.edTxRefEddy).text.toString().toInt()
                val namespace: ByteArray = requireView().findViewById<EditText>(R.id.edNamespace).text.toString().parseHex()
                // The instance text is left-padded with zeros to six characters before parsing, so
                // "1A" becomes "00001A"; longer text is passed on as typed.
                val instance: ByteArray = requireView().findViewById<EditText>(R.id.edInstance).text.toString().padStart(6, '0').parseHex()

                // A position outside 0 to 2 posts nothing and shows no message.
                when(requireView().findViewById<LabelledSpinner>(R.id.beaconMode).spinner.selectedItemPosition){
                    // Mode 0 sends no SetEddyUidEvt.
                    0->{EventBus.getDefault().post(SetBeaconModeEvt(0,0,0,0x06,null))}
                    1->{
                        // For both Eddystone positions, the UID event is posted before the mode
                        // event.
                        EventBus.getDefault().post(SetEddyUidEvt(namespace, instance, txRefEddy))
                        EventBus.getDefault().post(SetBeaconModeEvt(1,0,0,0x06,null))
                    }
                    2->{
                        EventBus.getDefault().post(SetEddyUidEvt(namespace, instance, txRefEddy))
                        EventBus.getDefault().post(SetBeaconModeEvt(1,0,0,0x04,null))
                    }
                }
            }catch(e:Exception){
                Log.d(TAG, "Ex:", e)
                Toast.makeText(context, "Invalid value: not saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The subscription lasts as long as the view, which the handlers below fill; the pager
        // destroys and recreates the view as the page moves out of reach and back.
        EventBus.getDefault().register(this)
    }

    /**
     * This pairs with the register call in onActivityCreated, so the main-thread handlers below
     * only run while requireView can return a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: GetBeaconModeEvt){
        // Modes other than 0 and 1 leave the spinner as it was.
        when(ev.mode){
            0-> requireView().findViewById<LabelledSpinner>(R.id.beaconMode).setSelection(0)
            1-> {
                // A mode 1 report with duty1 zero is shown as position 2, and any other duty1 as
                // position 1.
                if(ev.duty1 == 0) requireView().findViewById<LabelledSpinner>(R.id.beaconMode).setSelection(2)
                else requireView().findViewById<LabelledSpinner>(R.id.beaconMode).setSelection(1)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: GetEddyNamespaceEvt){
        requireView().findViewById<EditText>(R.id.edNamespace).setText(ev.namespace.toHexStr())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: GetEddyInstanceTxPwrEvt){
        // The tx power is shown as a decimal number, the same form the Save handler parses back
        // with toInt.
        requireView().findViewById<EditText>(R.id.edInstance).setText(ev.instance.toHexStr())
        requireView().findViewById<EditText>(R.id.edTxRefEddy).setText(ev.txPwr.toString())
    }

    @Subscribe
    fun onEvent(ev: DevInfo){

    }

    companion object {
        val TAG = "BeaconModeFragment"
    }
}
