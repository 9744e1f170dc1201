/*
 * Serializable record of a device's name, address, port and protocol, plus flags for connection
 * state and manual entry. Equality and hashCode use only deviceGuid, so entries with the same GUID
 * but a different IP or port count as one in sets and maps. copy returns an independent
 * field-by-field copy.
 */
package io.wallpaperengine.weutil

import java.io.Serializable

class DeviceItem: Serializable {
    var deviceName: String = ""
    var deviceIP: String = ""
    var deviceGuid: String = ""
    var port: Int = 0
    var protocolVersion = 0
    var isConnected = false
    var isManual = false

    fun copy(): DeviceItem {
        val newItem = DeviceItem()
        newItem.deviceName = deviceName
        newItem.deviceIP = deviceIP
        newItem.deviceGuid = deviceGuid
        newItem.port = port
        newItem.protocolVersion = protocolVersion
        newItem.isConnected = isConnected
        newItem.isManual = isManual
        return newItem
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as DeviceItem

        if (deviceGuid != other.deviceGuid) return false

        return true
    }

    override fun hashCode(): Int {
        return deviceGuid.hashCode()
    }
}
