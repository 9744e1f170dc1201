package io.wallpaperengine.wedata

/**
 * Used to load a wallpaper that is defined in [PlaylistData]
 */
class PlaylistDataWallpaper {
    /**
     * A duration of 0 is the default when the JSON has no value for it.
     */
    var filepath: String = ""
    var duration: Int = 0
}
