/*
 * A playlist of wallpaper entries, with duration defaulting to 30 and mode to "random".
 */
package io.wallpaperengine.wedata

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PlaylistData {
    var wallpapers: ArrayList<PlaylistDataWallpaper> = arrayListOf()
    var duration: Int = 30
    var mode: String = "random"

    companion object {
        /**
         * A Gson Type for PlaylistData, built once in the companion and shared by every caller.
         */
        val playlistDataType: Type = object : TypeToken<PlaylistData>() {}.type
    }
}
