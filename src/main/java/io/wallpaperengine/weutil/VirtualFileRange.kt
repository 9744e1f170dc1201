/*
 * Mutable pair of an offset and a size, both starting at zero.
 */
package io.wallpaperengine.weutil

class VirtualFileRange {
    var vOffset = 0L
    var vSize = 0L
}
