/*
 * Holds one download's command, title, file, sizes and optional bytes; clone copies all six
 * fields, but the copy shares the same data array.
 */
package io.wallpaperengine.wedata

class DownloadInfo {
    var command: String = ""
    var title: String = ""
    var file: String = ""
    var size: Long = 0
    var data: ByteArray? = null
    var bytesRemaining: Long = 0

    fun clone() : DownloadInfo {
        val info = DownloadInfo()
        info.command = this.command
        info.title = this.title
        info.file = this.file
        info.size = this.size
        info.data = this.data
        info.bytesRemaining = this.bytesRemaining

        return info
    }
}
