/*
 * Holds a wallpaper uri and its last-modified time. Equality and hash use only uri, so entries
 * that differ only in time are treated as equal.
 */
package io.wallpaperengine.weutil

class LocalWallpaperSparse {

    var uri = "";
    var lastModifiedDate = 0L;

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as LocalWallpaperSparse

        if (uri != other.uri) return false

        return true
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }
}
