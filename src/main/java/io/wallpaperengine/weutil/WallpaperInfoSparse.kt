/*
 * Serializable record of a wallpaper's listing fields, defaulting to empty strings, false flags, a
 * zero date and progress 100.
 */
package io.wallpaperengine.weutil

import java.io.Serializable

class WallpaperInfoSparse: Serializable {
    var title: String = ""

    var filePath: String = ""

    var lastModifiedDate: Long = 0

    var isError: Boolean = false

    var progress: Int = 100

    var isLocal: Boolean = false

    var isOfficial: Boolean = false

    var type: String = ""

}
