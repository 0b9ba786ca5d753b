package com.drasarix.tag.igstagconfig.models

/**
 * Contains information about the device being connected.
 * @param name Name of the device.
 * @param status Connection status of the tag.
 * @param model Model number of the tag.
 * @param fwVer Current running FW version of the tag.
 */
data class DevInfo(var name: String = "", var status: String = "Disconnected", var model: String = "", var fwVer: String = "")
