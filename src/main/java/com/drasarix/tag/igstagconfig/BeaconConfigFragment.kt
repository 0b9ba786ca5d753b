/*
 * Shows and edits the settings of one connected tag on a single screen, and trades them with the
 * rest of the app over the default EventBus. Each Get event fills a control and, for optional
 * settings, makes that control visible. The Save button reads every visible control, maps spinner
 * positions to values through parallel integer arrays, and posts the matching Set events. DevInfo
 * events set the model, which picks the spinner label lists and the save branch. A status other
 * than "Ready" hides the optional controls again, so visibility is shared state: it records which
 * settings the device reported and decides which ones are written back.
 */
package com.drasarix.tag.igstagconfig

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.drasarix.tag.igstagconfig.BeaconModeFragment.Companion.TAG
import com.drasarix.tag.igstagconfig.events.GetAccelReportEvt
import com.drasarix.tag.igstagconfig.events.GetAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetAdvModeEvt
import com.drasarix.tag.igstagconfig.events.GetBeeThreshholdHiEvt
import com.drasarix.tag.igstagconfig.events.GetBeeThreshholdLoEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02AdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02NewAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.GetIbs02TxPwrModeEvt
import com.drasarix.tag.igstagconfig.events.GetIrPwrEvt
import com.drasarix.tag.igstagconfig.events.GetIrReportEvt
import com.drasarix.tag.igstagconfig.events.GetIrSampleRateEvt
import com.drasarix.tag.igstagconfig.events.GetIrThreshholdEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppEuiEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraAppSKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraDevAddrEvt
import com.drasarix.tag.igstagconfig.events.GetLoraJoinModeEvt
import com.drasarix.tag.igstagconfig.events.GetLoraNwkSKeyEvt
import com.drasarix.tag.igstagconfig.events.GetLoraTxPwrEvt
import com.drasarix.tag.igstagconfig.events.GetLoraUplinkPeroidEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMajorEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMeasTxEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyMinorEvt
import com.drasarix.tag.igstagconfig.events.GetOkeyUuidEvt
import com.drasarix.tag.igstagconfig.events.GetUserDataEvt
import com.drasarix.tag.igstagconfig.events.SetAdvIntervalEvt
import com.drasarix.tag.igstagconfig.events.SetAdvModeEvt
import com.drasarix.tag.igstagconfig.events.SetBeeThreshholdEvt
import com.drasarix.tag.igstagconfig.events.SetIrPwrEvt
import com.drasarix.tag.igstagconfig.events.SetIrSampleRateEvt
import com.drasarix.tag.igstagconfig.events.SetIrThreshholdEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppEuiEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraAppSKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraDevAddrEvt
import com.drasarix.tag.igstagconfig.events.SetLoraJoinModeEvt
import com.drasarix.tag.igstagconfig.events.SetLoraNwkSKeyEvt
import com.drasarix.tag.igstagconfig.events.SetLoraTxPwrEvt
import com.drasarix.tag.igstagconfig.events.SetLoraUplinkPeroidEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMajorEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMeasTxEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyMinorEvt
import com.drasarix.tag.igstagconfig.events.SetOkeyUuidEvt
import com.drasarix.tag.igstagconfig.events.SetUserDataEvt
import com.drasarix.tag.igstagconfig.models.DevInfo

import fr.ganfra.materialspinner.MaterialSpinner

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BeaconConfigFragment : Fragment() {
	/**
	 * Last device info received, and null until the first DevInfo event. A null model matches none
	 * of the listed strings, so save then takes the else branch of its when.
	 */
	var mDevInfo: DevInfo? = null
	/**
	 * Chooses between the two advInterval label and value lists for the second model group. It is
	 * set true only by GetIbs02NewAdvIntervalEvt and reset to false when a DevInfo arrives whose
	 * status is not "Ready". Save and setMenuItemsByModel both read it, so labels and values keep
	 * the same indices.
	 */
	var mNewAdvInterval = false

	override fun onCreateView(
		inflater: LayoutInflater?,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		// Returns null when no inflater is given. attachToRoot is false, so the fragment machinery
		// adds the returned view to the container itself.
		return inflater?.inflate(R.layout.fragment_main, container, false)
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Starts with every optional control hidden and the first-group adapters in place, so the
		// screen works before any DevInfo arrives. A later DevInfo replaces the adapters for the
		// real model.
		hideUnusedUI()
		setMenuItemsByModel("iBS01")
		requireView().findViewById<MaterialSpinner>(R.id.txPower)
			.showFloatingLabel()
		requireView().findViewById<MaterialSpinner>(R.id.advInterval)
			.showFloatingLabel()
		requireView().findViewById<MaterialSpinner>(R.id.irSampleRate)
			.showFloatingLabel()
		requireView().findViewById<MaterialSpinner>(R.id.irPower)
			.showFloatingLabel()

		requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid)
			.showFloatingLabel()
		requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr)
			.showFloatingLabel()
		requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode)
			.showFloatingLabel()
		// Changing the join mode by hand swaps which LoRa key fields are shown, and that decides
		// which of them save posts.
		requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode)
			.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
					// The listener ignores its position argument and reads the spinner's own
					// selected position, then maps it through the value array. Selecting index 1
					// passes values[1] to showLoraByMode.
					val values = resources.getIntArray(R.array.irs02_lora_join_mode_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).selectedItemPosition]
					showLoraByMode(curv)
				}

				override fun onNothingSelected(parent: AdapterView<*>) {
				}
			})
        requireView().findViewById<MaterialSpinner>(R.id.advMode)
            .showFloatingLabel()


		// Save posts the shared tx power and advertising interval first, picked by model, then
		// each optional setting in a fixed order.
		requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
			Log.d(TAG, "save -- model: ${mDevInfo?.model}")
			// The model groups here match those in setMenuItemsByModel, because each branch
			// indexes the value array paired with the label array that method installed. For
			// example, position 3 on an iBS02 txPower spinner reads
			// ibs02_tx_pwr_mode_value_list[3].
			when (mDevInfo?.model) {
                "iBS01", "iBS01G", "iBS01H", "iBS01T" -> {
                    // The catch below tells the user of any failure in this branch.
                    try {
                        // Both values go out in one SetAdvIntervalEvt, tx power first and interval
                        // second. A position outside the array throws, and the catch reports it.
                        val values = resources.getIntArray(R.array.tx_pwr_value_list)
                        val curv = values[requireView().findViewById<MaterialSpinner>(R.id.txPower).selectedItemPosition]
                        val values2 = resources.getIntArray(R.array.adv_interval_value_list)
                        val curv2 = values2[requireView().findViewById<MaterialSpinner>(R.id.advInterval).selectedItemPosition]

                        EventBus.getDefault().post(SetAdvIntervalEvt(curv, curv2))
                    } catch (ex: Exception) {
                        Toast.makeText(context, "Invalid value: not all settings were saved", Toast.LENGTH_SHORT).show()
                    }
                }
				"iBS04i", "iBS02", "iBS03L", "iBS03", "iBS04", "iBS03RG" -> {
					try {
						val values = resources.getIntArray(R.array.ibs02_tx_pwr_mode_value_list)
						val curv = values[requireView().findViewById<MaterialSpinner>(R.id.txPower).selectedItemPosition]
						// Must follow mNewAdvInterval the same way setMenuItemsByModel and
						// GetIbs02NewAdvIntervalEvt do. Otherwise the selected position would be
						// read from the list the spinner is not showing.
						val values2 = if (mNewAdvInterval) {
							resources.getIntArray(R.array.ibs02_new_adv_interval_value_list)
						} else {
							resources.getIntArray(R.array.ibs02_adv_interval_value_list)
						}
						val curv2 = values2[requireView().findViewById<MaterialSpinner>(R.id.advInterval).selectedItemPosition]

						EventBus.getDefault().post(SetAdvIntervalEvt(curv, curv2))
					} catch (ex: Exception) {
                        Log.d(TAG, "Exception: $ex")
						Toast.makeText(context, "Invalid value: not all settings were saved", Toast.LENGTH_SHORT).show()
					}
				}
				else -> {
					// Same mapping as the first branch. It is reached for models not listed and
					// while mDevInfo is still null.
					val values = resources.getIntArray(R.array.tx_pwr_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.txPower).selectedItemPosition]
					val values2 = resources.getIntArray(R.array.adv_interval_value_list)
					val curv2 = values2[requireView().findViewById<MaterialSpinner>(R.id.advInterval).selectedItemPosition]

					EventBus.getDefault().post(SetAdvIntervalEvt(curv, curv2))
				}
			}

			// Each optional field is sent only when its container is visible. Visibility is set by
			// the matching Get event, so only settings the device reported are written back. The
			// posts run in order: a parse error, such as an empty text field passed to toInt(),
			// stops every post after it, and the catch tells the user.
			try {
				if (requireView().findViewById<TextInputLayout>(R.id.userDataContainer).visibility == View.VISIBLE) {
					val userData = requireView().findViewById<TextInputEditText>(R.id.userData).text.toString().toInt()
					EventBus.getDefault().post(SetUserDataEvt(userData))
				}
				// advMode becomes visible only after GetAdvModeEvt, which also installs its label
				// list, so this value array matches that adapter.
				if (requireView().findViewById<MaterialSpinner>(R.id.advMode).visibility == View.VISIBLE) {
					val values = resources.getIntArray(R.array.ibs03_adv_mode_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.advMode).selectedItemPosition]

					Log.d(TAG, "save -- adv Mode: $curv")
					EventBus.getDefault().post(SetAdvModeEvt(curv))
				}
				// The IR spinners use the same value lists here as their Get handlers use to
				// select, paired with the labels setMenuItemsByModel installs for the second model
				// group.
				if (requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).visibility == View.VISIBLE) {
					val values2 = resources.getIntArray(R.array.ibs02ir_samplerate_value_list)
					val curv2 = values2[requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).selectedItemPosition]

					EventBus.getDefault().post(SetIrSampleRateEvt(curv2))
				}
				if (requireView().findViewById<MaterialSpinner>(R.id.irPower).visibility == View.VISIBLE) {
					val values2 = resources.getIntArray(R.array.ibs02ir_power_value_list)
					val curv2 = values2[requireView().findViewById<MaterialSpinner>(R.id.irPower).selectedItemPosition]

					EventBus.getDefault().post(SetIrPwrEvt(curv2))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.irThreshholdContainer).visibility == View.VISIBLE) {
					val th = requireView().findViewById<TextInputEditText>(R.id.irThreshhold).text.toString().toInt()
					EventBus.getDefault().post(SetIrThreshholdEvt(th))
				}
				// Both bee thresholds travel in one event, so the pair is posted only when both
				// containers are shown. If only one was reported, neither is written.
				if (requireView().findViewById<TextInputLayout>(R.id.beeThreshholdHiContainer).visibility == View.VISIBLE &&
					requireView().findViewById<TextInputLayout>(R.id.beeThreshholdLoContainer).visibility == View.VISIBLE) {
					val thh = requireView().findViewById<TextInputEditText>(R.id.beeThreshholdHi).text.toString().toInt()
					val thl = requireView().findViewById<TextInputEditText>(R.id.beeThreshholdLo).text.toString().toInt()
					EventBus.getDefault().post(SetBeeThreshholdEvt(thh, thl))
				}

				// The three LoRa spinners also become visible only through their Get events. The
				// join mode value posted here is the same one the selection listener passes to
				// showLoraByMode.
				if (requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid).visibility == View.VISIBLE) {
					val values = resources.getIntArray(R.array.irs02_lora_uplink_period_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid).selectedItemPosition]
					EventBus.getDefault().post(SetLoraUplinkPeroidEvt(curv))
				}
				if (requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr).visibility == View.VISIBLE) {
					val values = resources.getIntArray(R.array.irs02_lora_tx_pwr_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr).selectedItemPosition]
					EventBus.getDefault().post(SetLoraTxPwrEvt(curv))
				}
				if (requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).visibility == View.VISIBLE) {
					val values = resources.getIntArray(R.array.irs02_lora_join_mode_value_list)
					val curv = values[requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).selectedItemPosition]
					EventBus.getDefault().post(SetLoraJoinModeEvt(curv))
				}

				// LoRa identifiers and keys are posted as the raw text with no parsing, so unlike
				// the numeric fields they raise no error here. showLoraByMode keeps only one of
				// the two key sets visible, so only that set is sent.
				if (requireView().findViewById<TextInputLayout>(R.id.loraAppEuiContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraAppEui).text.toString()
					EventBus.getDefault().post(SetLoraAppEuiEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.loraAppKeyContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraAppKey).text.toString()
					EventBus.getDefault().post(SetLoraAppKeyEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.loraDevAddrContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraDevAddr).text.toString()
					EventBus.getDefault().post(SetLoraDevAddrEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.loraDevAddrContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraDevAddr).text.toString()
					EventBus.getDefault().post(SetLoraDevAddrEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.loraAppSKeyContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraAppSKey).text.toString()
					EventBus.getDefault().post(SetLoraAppSKeyEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.loraNwkSKeyContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.loraNwkSKey).text.toString()
					EventBus.getDefault().post(SetLoraNwkSKeyEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.okeyUuidContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.okeyUuid).text.toString()
					EventBus.getDefault().post(SetOkeyUuidEvt(v))
				}
				// Major, minor and measured tx are parsed with toInt(). Non-numeric text throws
				// NumberFormatException and ends the sequence at that field.
				if (requireView().findViewById<TextInputLayout>(R.id.okeyMajorContainer).visibility == View.VISIBLE) {
                    val v = requireView().findViewById<TextInputEditText>(R.id.okeyMajor).text.toString().toInt()
                    Log.d(TAG, "save -- major: $v")
                    EventBus.getDefault().post(SetOkeyMajorEvt(v))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.okeyMinorContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.okeyMinor).text.toString()
					EventBus.getDefault().post(SetOkeyMinorEvt(v.toInt()))
				}
				if (requireView().findViewById<TextInputLayout>(R.id.okeyMeasTxContainer).visibility == View.VISIBLE) {
					val v = requireView().findViewById<TextInputEditText>(R.id.okeyMeasTx).text.toString()
					EventBus.getDefault().post(SetOkeyMeasTxEvt(v.toInt()))
				}
			} catch (ex: Exception) {
				// Settings posted before the failing step are not taken back. The message only
				// says the set is incomplete.
				Toast.makeText(context, "Invalid value: not all settings were saved", Toast.LENGTH_SHORT).show()
			}

		}

		// Cancel changes no field here and leaves that to MainActivity.getSysConf(). The cast
		// requires the host activity to be MainActivity and throws ClassCastException otherwise.
		requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
			(activity as MainActivity).getSysConf()
		}
	}

	/**
	 * Registration lasts as long as the view, since the handlers call requireView(), which throws
	 * IllegalStateException while no view exists.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		EventBus.getDefault().register(this)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Unregistering here matches the registration in onActivityCreated, so no handler runs
		// after the view is destroyed.
		EventBus.getDefault().unregister(this)
	}

	/**
	 * Builds a spinner adapter from a string-array resource using the platform's simple item and
	 * dropdown layouts. Positions in each label array line up with the array of the same name that
	 * has value before list, such as tx_pwr_list and tx_pwr_value_list.
	 */
	private fun createAdapterFromResource(resId: Int): ArrayAdapter<CharSequence> {
		val adapter = ArrayAdapter.createFromResource(
			context,
			resId,
			android.R.layout.simple_spinner_item
		)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		return adapter
	}

	/**
	 * Hides every optional control, including advMode, while txPower and advInterval stay shown.
	 * Save treats visibility as the mark that the device reported a setting, so this call clears
	 * that record, and Get events reveal each control again. It runs at view creation and whenever
	 * DevInfo reports a status other than "Ready".
	 */
	private fun hideUnusedUI() {
		requireView().findViewById<MaterialSpinner>(R.id.irPower).visibility = View.GONE
		requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.irThreshholdContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.userDataContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.beeThreshholdHiContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.beeThreshholdLoContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.loraAppEuiContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.loraAppKeyContainer).visibility = View.GONE
		requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid).visibility = View.GONE
		requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr).visibility = View.GONE
		requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.loraDevAddrContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.loraAppSKeyContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.loraNwkSKeyContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.okeyUuidContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.okeyMajorContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.okeyMinorContainer).visibility = View.GONE
		requireView().findViewById<TextInputLayout>(R.id.okeyMeasTxContainer).visibility = View.GONE

        requireView().findViewById<MaterialSpinner>(R.id.advMode).visibility = View.GONE
	}

	/**
	 * Installs spinner label lists for the model group. The second group also gets IR and LoRa
	 * lists, whose spinners appear only after their Get events. Models not listed use the same
	 * lists as the iBS01 group.
	 */
	private fun setMenuItemsByModel(model: String) {
		when(model) {
			"iBS04i", "iBS02", "iBS03L", "iBS03", "iBS04", "iBS03RG" -> {
				requireView().findViewById<MaterialSpinner>(R.id.txPower)
					.setAdapter(createAdapterFromResource(R.array.ibs02_tx_pwr_mode_list))
				// The label list follows mNewAdvInterval, which save uses to pick the value list.
				requireView().findViewById<MaterialSpinner>(R.id.advInterval)
					.setAdapter(createAdapterFromResource(if (mNewAdvInterval) R.array.ibs02_new_adv_interval_list else R.array.ibs02_adv_interval_list))
				requireView().findViewById<MaterialSpinner>(R.id.irSampleRate)
					.setAdapter(createAdapterFromResource(R.array.ibs02ir_samplerate_list))
				requireView().findViewById<MaterialSpinner>(R.id.irPower)
					.setAdapter(createAdapterFromResource(R.array.ibs02ir_power_list))

				requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid)
					.setAdapter(createAdapterFromResource(R.array.irs02_lora_uplink_period_list))
				requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr)
					.setAdapter(createAdapterFromResource(R.array.irs02_lora_tx_pwr_list))
				requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode)
					.setAdapter(createAdapterFromResource(R.array.irs02_lora_join_mode_list))
			}
            "iBS01", "iBS01G", "iBS01H", "iBS01T" -> {
                requireView().findViewById<MaterialSpinner>(R.id.txPower)
                    .setAdapter(createAdapterFromResource(R.array.tx_pwr_list))
                requireView().findViewById<MaterialSpinner>(R.id.advInterval)
                        .setAdapter(createAdapterFromResource(R.array.adv_interval_list))
            }
			else -> {
				requireView().findViewById<MaterialSpinner>(R.id.txPower)
					.setAdapter(createAdapterFromResource(R.array.tx_pwr_list))
				requireView().findViewById<MaterialSpinner>(R.id.advInterval)
					.setAdapter(createAdapterFromResource(R.array.adv_interval_list))
			}
		}
	}

	/**
	 * Maps the reported raw values back to positions through the same value arrays save uses, and
	 * indexOf returns -1 when a value is not in the list. For example, if tx_pwr_value_list holds
	 * the reported txPwr at index 2, the txPower spinner selects position 2.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetAdvIntervalEvt) {
		val values = resources.getIntArray(R.array.tx_pwr_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.txPower).setSelection(values.indexOf(ev.txPwr))

		val values2 = resources.getIntArray(R.array.adv_interval_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.advInterval).setSelection(values2.indexOf(ev.advIntv))
	}
	/**
	 * Shares devMsg with GetIrReportEvt, so whichever of the two arrives last is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetAccelReportEvt) {
		requireView().findViewById<TextView>(R.id.devMsg).text = "AX: ${ev.ax} \nAY: ${ev.ay} \nAZ: ${ev.az}"
	}
	/**
	 * No threadMode is given, so EventBus runs this in its default POSTING mode, on the thread
	 * that posted the event.
	 */
	@Subscribe
	fun onEvent(ev: DevInfo) {
		// Stored so save can choose its branch by model.
		mDevInfo = ev
		requireView().findViewById<TextView>(R.id.devFwVer).text =
			"${ev.model}@${ev.fwVer}"
		requireView().findViewById<TextView>(R.id.devName).text =
			"${ev.name} -- ${ev.status}"

		// A status other than "Ready" clears the reported-settings record and returns to the old
		// interval lists. The flag is reset before setMenuItemsByModel runs, so the advInterval
		// labels it installs match.
		if (mDevInfo?.status != "Ready") {
			hideUnusedUI()
			mNewAdvInterval = false
		}

		// Runs on every DevInfo, so the adapters are replaced even when the model has not changed.
		setMenuItemsByModel(ev.model)
	}

	/**
	 * Selects from the older interval list and leaves mNewAdvInterval unchanged, so it matches the
	 * adapter only while the flag is false.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIbs02AdvIntervalEvt) {
		val values2 = resources.getIntArray(R.array.ibs02_adv_interval_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.advInterval).setSelection(values2.indexOf(ev.advIntv))
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIbs02NewAdvIntervalEvt) {
		// Setting the flag makes the next save read ibs02_new_adv_interval_value_list. The adapter
		// is swapped before the selection below, so the selection indexes the new labels.
		mNewAdvInterval = true
		requireView().findViewById<MaterialSpinner>(R.id.advInterval).setAdapter(createAdapterFromResource(R.array.ibs02_new_adv_interval_list))

		val values2 = resources.getIntArray(R.array.ibs02_new_adv_interval_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.advInterval).setSelection(values2.indexOf(ev.advIntv))
	}
	/**
	 * Uses the mode value list that setMenuItemsByModel and save both pair with the second model
	 * group.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIbs02TxPwrModeEvt) {
		val values = resources.getIntArray(R.array.ibs02_tx_pwr_mode_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.txPower).setSelection(values.indexOf(ev.pwrMode))
	}

	/**
	 * Filling the text and showing the container together mark user data as reported, so save will
	 * parse and send it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetUserDataEvt) {
		requireView().findViewById<TextInputEditText>(R.id.userData).setText(ev.userData.toString())
		requireView().findViewById<TextInputLayout>(R.id.userDataContainer).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetBeeThreshholdHiEvt) {
		requireView().findViewById<TextInputEditText>(R.id.beeThreshholdHi).setText(ev.th.toString())
		requireView().findViewById<TextInputLayout>(R.id.beeThreshholdHiContainer).visibility =
			View.VISIBLE
	}
	/**
	 * Besides showing the low threshold, this hides the IR sample rate and user data controls, so
	 * save skips them for a device that reports it. A later GetIrSampleRateEvt or GetUserDataEvt
	 * shows them again, so the result depends on event order.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetBeeThreshholdLoEvt) {
		requireView().findViewById<TextInputEditText>(R.id.beeThreshholdLo).setText(ev.th.toString())
		requireView().findViewById<TextInputLayout>(R.id.beeThreshholdLoContainer).visibility =
			View.VISIBLE
		requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).visibility =
			View.GONE
		requireView().findViewById<TextInputLayout>(R.id.userDataContainer).visibility =
			View.GONE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIrSampleRateEvt) {
		val values2 = resources.getIntArray(R.array.ibs02ir_samplerate_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).setSelection(values2.indexOf(ev.sr))
        Log.d(TAG, "ev.sr: ${ev.sr} idx: ${values2.indexOf(ev.sr)}")
		requireView().findViewById<MaterialSpinner>(R.id.irSampleRate).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIrThreshholdEvt) {
		requireView().findViewById<TextInputEditText>(R.id.irThreshhold).setText(ev.th.toString())
		requireView().findViewById<TextInputLayout>(R.id.irThreshholdContainer).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIrPwrEvt) {
		val values2 = resources.getIntArray(R.array.ibs02ir_power_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.irPower).setSelection(values2.indexOf(ev.pwr))
        Log.d(TAG, "ev.pwr: ${ev.pwr} idx: ${values2.indexOf(ev.pwr)}")
		requireView().findViewById<MaterialSpinner>(R.id.irPower).visibility =
			View.VISIBLE
	}
	/**
	 * Overwrites any accelerometer text in devMsg with the IR report.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetIrReportEvt) {
		requireView().findViewById<TextView>(R.id.devMsg).text = "IR: ${ev.report}"
        Log.d(TAG, "devMsg: ${requireView().findViewById<TextView>(R.id.devMsg).text}")
	}

	/**
	 * Selecting and showing the uplink period lets save post it back through the same value list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraUplinkPeroidEvt) {
		val values2 = resources.getIntArray(R.array.irs02_lora_uplink_period_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid).setSelection(values2.indexOf(ev.period))
		requireView().findViewById<MaterialSpinner>(R.id.loraUplinkPeroid).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraTxPwrEvt) {
		Log.d(TAG, "ev.pwr: ${ev.pwr} idx: ${resources.getIntArray(R.array.irs02_lora_tx_pwr_value_list).indexOf(ev.pwr)}")
		requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr).setSelection(resources.getIntArray(R.array.irs02_lora_tx_pwr_value_list).indexOf(ev.pwr))
		requireView().findViewById<MaterialSpinner>(R.id.loraTxPwr).visibility =
			View.VISIBLE
	}
	/**
	 * Sets only the text. The container's visibility comes from showLoraByMode, driven by the join
	 * mode, so a key stays hidden unless the current mode shows its set.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraAppEuiEvt) {
		requireView().findViewById<TextInputEditText>(R.id.loraAppEui).setText(ev.appEui)
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraAppKeyEvt) {
		requireView().findViewById<TextInputEditText>(R.id.loraAppKey).setText(ev.appKey)
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraDevAddrEvt) {
		requireView().findViewById<TextInputEditText>(R.id.loraDevAddr).setText(ev.v)
	}
	/**
	 * Calls showLoraByMode with the raw reported value, while the spinner listener passes the
	 * mapped array value. Both reach the same test of 0 against any other value.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraJoinModeEvt) {
		val values2 = resources.getIntArray(R.array.irs02_lora_join_mode_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).setSelection(values2.indexOf(ev.v))
		requireView().findViewById<MaterialSpinner>(R.id.loraJoinMode).visibility =
			View.VISIBLE

		showLoraByMode(ev.v)
	}
	/**
	 * The label list is installed here and not in setMenuItemsByModel, so advMode has an adapter
	 * only after this event, and gets a new one on each event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetAdvModeEvt) {
		requireView().findViewById<MaterialSpinner>(R.id.advMode).setAdapter(createAdapterFromResource(R.array.ibs03_adv_mode_list))
		val values2 = resources.getIntArray(R.array.ibs03_adv_mode_value_list)
		requireView().findViewById<MaterialSpinner>(R.id.advMode).setSelection(values2.indexOf(ev.mode))
		requireView().findViewById<MaterialSpinner>(R.id.advMode).visibility =
			View.VISIBLE
	}

	/**
	 * Mode 0 shows AppEui and AppKey and hides the other three, and any other value does the
	 * reverse. For example, mode 1 shows DevAddr, AppSKey and NwkSKey, so save posts those three
	 * and not AppEui or AppKey.
	 */
	private fun showLoraByMode(mode: Int) {
		if (mode == 0) {
			requireView().findViewById<TextInputLayout>(R.id.loraAppEuiContainer).visibility =
				View.VISIBLE
			requireView().findViewById<TextInputLayout>(R.id.loraAppKeyContainer).visibility =
				View.VISIBLE
			requireView().findViewById<TextInputLayout>(R.id.loraDevAddrContainer).visibility =
				View.GONE
			requireView().findViewById<TextInputLayout>(R.id.loraAppSKeyContainer).visibility =
				View.GONE
			requireView().findViewById<TextInputLayout>(R.id.loraNwkSKeyContainer).visibility =
				View.GONE
		}
		else {
			requireView().findViewById<TextInputLayout>(R.id.loraAppEuiContainer).visibility =
				View.GONE
			requireView().findViewById<TextInputLayout>(R.id.loraAppKeyContainer).visibility =
				View.GONE
			requireView().findViewById<TextInputLayout>(R.id.loraDevAddrContainer).visibility =
				View.VISIBLE
			requireView().findViewById<TextInputLayout>(R.id.loraAppSKeyContainer).visibility =
				View.VISIBLE
			requireView().findViewById<TextInputLayout>(R.id.loraNwkSKeyContainer).visibility =
				View.VISIBLE
		}
	}
	/**
	 * Like the other key handlers, this changes only the text, and visibility follows
	 * showLoraByMode.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraAppSKeyEvt) {
		requireView().findViewById<TextInputEditText>(R.id.loraAppSKey).setText(ev.v)
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetLoraNwkSKeyEvt) {
		requireView().findViewById<TextInputEditText>(R.id.loraNwkSKey).setText(ev.v)
	}
	/**
	 * Each okey handler both fills its field and makes it visible, which lets save send it back.
	 * The UUID is sent as text and the other three as Int.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetOkeyUuidEvt) {
		requireView().findViewById<TextInputEditText>(R.id.okeyUuid).setText(ev.uuid)
		requireView().findViewById<TextInputLayout>(R.id.okeyUuidContainer).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetOkeyMajorEvt) {
		requireView().findViewById<TextInputEditText>(R.id.okeyMajor).setText(ev.major.toString())
		requireView().findViewById<TextInputLayout>(R.id.okeyMajorContainer).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetOkeyMinorEvt) {
		requireView().findViewById<TextInputEditText>(R.id.okeyMinor).setText(ev.minor.toString())
		requireView().findViewById<TextInputLayout>(R.id.okeyMinorContainer).visibility =
			View.VISIBLE
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(ev: GetOkeyMeasTxEvt) {
		requireView().findViewById<TextInputEditText>(R.id.okeyMeasTx).setText(ev.meas.toString())
		requireView().findViewById<TextInputLayout>(R.id.okeyMeasTxContainer).visibility =
			View.VISIBLE
	}
}
