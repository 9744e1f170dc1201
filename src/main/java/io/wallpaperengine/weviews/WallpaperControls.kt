/*
 * Declares the operations a wallpaper view exposes: loading a file with a load callback and
 * cancellation, passing audio data and general settings, reading default and current properties
 * and applying properties given as a String, routing touch, force, gravity, parallax and rotation
 * input, and handling resume, pause, stop and destroy events.
 */
package io.wallpaperengine.weviews

import android.graphics.Bitmap
import android.graphics.PointF
import io.wallpaperengine.wedata.GeneralSettingsInfo
import io.wallpaperengine.wedata.Property

interface WallpaperControls {
    // Utilities
    fun loadWallpaper(file: String)
    fun setLoadCallback(runnable: Runnable)
    /**
     * The Bitmap is handed to the callback instead of being returned.
     */
    fun requestBitmap(callback: (Bitmap) -> Unit)
    fun cancelLoadingWallpaper()
    fun isSupportingAudioProcessing(): Boolean
    fun isAlignmentAvailable(): Boolean

    // Settings
    fun sendAudioData(fft64: FloatArray)
    fun setGeneralSettings(general: GeneralSettingsInfo)
    fun getDefaultWallpaperProperties(): HashMap<String, Property>
    fun getWallpaperProperties(): HashMap<String, Property>
    fun applyWallpaperProperties(properties: String)

    // Inputs
    fun sendTouchInput(x: Float, y: Float, down: Boolean)
    fun sendForceInput(force2D: PointF)
    fun sendGravityInput(gravityX: Float, gravityY: Float, gravityZ: Float)
    fun sendNormalizedParallaxOffset(offset: PointF?, maxDistance: Float, speedFactor: Float) // Sends parallax offset that has been normalized
    fun setScreenRotation(rotation: Int)

    // View Events
    fun onResumeWallpaper()
    fun onPauseWallpaper()
    fun onStopWallpaper()
    fun onDestroyWallpaper()
}
