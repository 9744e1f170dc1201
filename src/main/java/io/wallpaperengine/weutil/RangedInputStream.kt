package io.wallpaperengine.weutil

import java.io.DataInputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Ranged Input Stream
 *
 * A ranged version of an InputStream.
 *
 * Skips the given offset on the original stream and then reads a limited range of bytes.
 *
 * @param original Original InputStream
 * @param offset Original offset
 * @param maxSize Max read size
 *
 * @constructor Ranged Input Stream
 */
class RangedInputStream(private val original: InputStream, offset: Int, private val maxSize: Int): InputStream() {

    /** Bytes left to be read **/
    private var bytesLeft = maxSize

    /**
     * Initialize ranged inputstream.
     *
     * We just skip all bytes that aren't to be read.
     */
    init {
        // skip may skip fewer bytes than asked, so skipBytes repeats it until offset is reached
        // or the stream ends.
        DataInputStream(original).skipBytes(offset)
    }

    /**
     * bytesLeft is still decremented when the original stream returns -1.
     */
    override fun read(): Int {
        // If we've shoot our lot, no more reading
        if(bytesLeft <= 0)
            // The limit is reached, so end of stream is reported even if the original stream has
            // more data.
            return -1

        // Read one byte
        val read = original.read()

        // Update bytes left to read
        bytesLeft--

        return read
    }

    /**
     * With maxSize 10 and 4 bytes already read, a request for 100 bytes reads at most 6. The
     * max(0, ...) stops a -1 result from the original stream from raising bytesLeft.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // If we've shoot our lot, no more reading
        if(bytesLeft <= 0) {
            // Returns -1 even when len is 0, once the range is used up.
            return -1
        }

        // Read at most the remaining bytes
        val deltaRead = min(len, bytesLeft)

        // Read bytes normally
        val read = original.read(b, off, deltaRead)

        // Update bytes left
        bytesLeft = max(0, bytesLeft - read)

        // Return bytes read
        return read
    }


}
