/*
 * Reads the current GL framebuffer into a Bitmap. GL rows run bottom-up and are packed as RGBA, so
 * they are flipped and red and blue are swapped; a GLException returns null.
 */
package io.wallpaperengine.weutil

import android.graphics.Bitmap
import android.opengl.GLException
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10

class GLUtil {
    companion object {
        fun getBitmapFromGL(gl: GL10, w: Int, h: Int): Bitmap? {
            val glPixels = IntArray(w * h)
            val flippedPixels = IntArray(w * h)
            val pixelBuffer = IntBuffer.wrap(glPixels)
            pixelBuffer.position(0)
            try {
                // Read pixel data for bitmap generation
                gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer)
                // Flip rows vertically and swap the red and blue channels.
                for (i in 0 until h) {
                    for (j in 0 until w) {
                        // The read ints hold red in bits 0–7 and blue in bits 16–23. The mask
                        // -0xff0100 keeps alpha and green, and the two shifts swap red and blue.
                        val pixel = glPixels[i * w + j]
                        val b: Int = pixel shr 16 and 0xff
                        val r: Int = pixel shl 16 and 0xff0000
                        // GL row i, counted from the bottom, becomes Bitmap row h-i-1.
                        flippedPixels[(h - i - 1) * w + j] = pixel and -0xff0100 or r or b
                    }
                }
            } catch (e: GLException) {
                return null
            }
            return Bitmap.createBitmap(flippedPixels, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
