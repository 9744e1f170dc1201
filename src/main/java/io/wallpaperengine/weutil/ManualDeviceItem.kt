/*
 * Serializable holder for a device name, IP string and guid, all empty by default.
 */
package io.wallpaperengine.weutil

import java.io.Serializable

class ManualDeviceItem : Serializable {
    var deviceName: String = ""
    var deviceIP: String = ""
    var deviceGuid: String = ""
}
