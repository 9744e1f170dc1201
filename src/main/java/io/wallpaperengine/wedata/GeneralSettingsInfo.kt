/*
 * Mutable settings whose defaults are maxFps 30, power saving and touch input on, and file logging
 * off.
 */
package io.wallpaperengine.wedata

class GeneralSettingsInfo {
    var maxFps: Int = 30
    var powerSavingEnabled: Boolean = true
    var touchInputEnabled: Boolean = true
    var colorsApi: String = "enabled"
    var logToFileEnabled: Boolean = false
}
