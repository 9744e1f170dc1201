/*
 * Callback pair for a click and a long click on a WallpaperInfoSparse, each returning a Boolean.
 */
package io.wallpaperengine.weutil

interface WallpaperItemClickListener {
    fun onWallpaperClick(wallpaper: WallpaperInfoSparse): Boolean
    fun onWallpaperLongClick(wallpaper: WallpaperInfoSparse): Boolean
}
