package io.wallpaperengine.weutil

import java.io.Serializable

/**
 * Plain Playlist Info File Sparse Implementation
 */
class PlaylistInfoSparse: Serializable {

    /** Playlist's wallpaper info instance **/
    var wallpaper: WallpaperInfoSparse? = null

    /** Playlist's default duration **/
    var duration = 60

}
