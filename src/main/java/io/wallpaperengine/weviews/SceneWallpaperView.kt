/*
 * Shows a scene wallpaper in a GLSurfaceView: a native SceneLib context is driven from the GL
 * thread by the inner Renderer, while the view's public methods run on the caller's thread and
 * hand their work over with queueEvent. Loading goes from loadWallpaper to requestLoadScene, and
 * then either to loadScene at once or, if no surface exists yet, to pendingScene until the surface
 * callbacks pick it up. loadScene builds the default and the current property maps, which
 * applyWallpaperProperties, setScreenRotation and the touch listener later update and forward as
 * JSON. Alignment state (the positions, the mode and the free transforms per orientation) and the
 * sensor remapping matrix are shared between threads, partly under the view's own lock.
 */
package io.wallpaperengine.weviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.view.MotionEvent
import android.view.Surface.ROTATION_0
import android.view.Surface.ROTATION_180
import android.view.Surface.ROTATION_270
import android.view.Surface.ROTATION_90
import android.view.SurfaceHolder
import android.view.View

import com.google.gson.Gson

import io.wallpaperengine.wedata.GeneralSettingsInfo
import io.wallpaperengine.wedata.Property
import io.wallpaperengine.wedata.PropertyList
import io.wallpaperengine.weutil.FreeAlignTouchHandler
import io.wallpaperengine.weutil.GLUtil
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.VecUtil
import io.wallpaperengine.wrapper.SceneLib

import java.util.HashMap

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class SceneWallpaperView(context: Context) : GLSurfaceView(context, null), WallpaperControls {
    var alignmentMode = 0
    /**
     * Minimum nanoseconds per frame, where 0 means no limit; onDrawFrame sleeps off whatever part
     * of this budget a frame did not use.
     */
    private var maxFpsNano = 0.0
    private var bitmapCallback: ((Bitmap) -> Unit)? = null
    /**
     * Frames still to draw before bitmapCallback gets its capture; only the GL thread sets it and
     * counts it down.
     */
    private var bitmapCallbackDelay = 0
    lateinit var lib: SceneLib
    private var loadCallback: Runnable? = null
    var customHandler: Handler? = null
    private var screenRotation = 0
    var supportsAlignment = false
    var supportsAudioProcessing = false
    var canvasSize = PointF(1f, 1f)
    var properties: HashMap<String, Property>? = null
    var defaultProperties: HashMap<String, Property>? = null
    /**
     * Drag-alignment positions for portrait and landscape; loadScene and applyWallpaperProperties
     * overwrite them, and drags in the touch listener move them.
     */
    var alignmentPosition = 50f
    var alignmentPositionLandscape = 50f
    private var startTouch = PointF()
    /**
     * Holds the latest 64-bin spectrum between sendAudioData and the GL thread; locking on the
     * array keeps a copy from being read half-written.
     */
    private val fftCache = FloatArray(64)
    private var lastDrawTime: Long = 0
    private var enablePreviewTouchInput = true
    private lateinit var sceneRenderer: Renderer
    /**
     * Remaps device axes to screen axes: new x = x*[0] + y*[4], new y = y*[1] + x*[3], and gravity
     * z = z*[2] + z*[5]; setScreenRotation rewrites it for each rotation.
     */
    private val sensorMatrix = floatArrayOf(1f, 1f, -1f, 0f, 0f, 0f)
    private var freeXFormPortrait = FloatArray(16)
    private var freeXFormLandscape = FloatArray(16)
    /**
     * An alias of one of the two per-orientation arrays, not a copy, so writing into it changes
     * that orientation's stored matrix.
     */
    private var freeXForm = freeXFormPortrait
    private val freeAlignTouchHandler = FreeAlignTouchHandler(context, "scene")

    private var holderDelegate: SurfaceHolder? = null
    private fun getActiveHandler(): Handler? {
        return handler ?: customHandler
    }

    /**
     * On the first call, takes the holder left in Util.holderDelegateHack and clears that slot
     * under a lock on Util, so only one view can claim a given delegate; with none claimed, the
     * GLSurfaceView's own holder is returned.
     */
    override fun getHolder(): SurfaceHolder {
        synchronized(Util) {
            if (holderDelegate == null) {
                holderDelegate = Util.holderDelegateHack
                Util.holderDelegateHack = null
            }
        }
        return if (holderDelegate == null) super.getHolder() else holderDelegate!!
    }

    fun onCreated(lib: SceneLib) {
        this.lib = lib
        sceneRenderer = Renderer()
        setRenderer(sceneRenderer)
    }

    override fun onPauseWallpaper() {
        onPause()
    }

    override fun onResumeWallpaper() {
        onResume()
    }

    override fun onStopWallpaper() {
        onStop()
    }

    override fun onDestroyWallpaper() {
        // The load-finished runnable reads loadCallback when it runs, so clearing it here makes a
        // load that completes later post nothing.
        loadCallback = null
        // onDetachedFromWindow waits for the GL thread to end, so the scene is shut down once
        // nothing draws it any more.
        onDetachedFromWindow()
        sceneRenderer.shutdown()
        holder.removeCallback(this)
    }

    override fun loadWallpaper(file: String) {
        // The GL context exists only on the GL thread, so loading is queued there and not run on
        // the caller.
        queueEvent {
            sceneRenderer.requestLoadScene(file)
        }
    }

    override fun applyWallpaperProperties(properties: String) {
        // parse the properties up front
        val newProperties = try {
            Gson().fromJson<HashMap<String, Property>>(properties, Util.tPropertyHashMap) ?: HashMap()
        } catch (e: Exception) {
            HashMap()
        }
        // update alignment properties
        if (newProperties.containsKey("alignmentposition")) {
            alignmentPosition = Util.anyToFloat(newProperties["alignmentposition"]!!.value)
        }
        if (newProperties.containsKey("alignmentpositionlandscape")) {
            alignmentPositionLandscape = Util.anyToFloat(newProperties["alignmentpositionlandscape"]!!.value)
        }

        var xformChanged = false
        if (newProperties.containsKey("alignmentfreexform")) {
            Util.anyToMatrix(newProperties["alignmentfreexform"]!!.value, freeXFormPortrait)
            xformChanged = true
        }
        if (newProperties.containsKey("alignmentfreexformlandscape")) {
            Util.anyToMatrix(newProperties["alignmentfreexformlandscape"]!!.value, freeXFormLandscape)
            xformChanged = true
        }
        if (newProperties.containsKey("alignment")) {
            alignmentMode = Util.anyToInt(newProperties["alignment"]!!.value)
        }
        // update the cached properties
        synchronized(this) {
            if (this.properties != null) {
                Util.updatePropertyValues(this.properties!!, newProperties)
            }
        }
        // apply all settings on GL thread
        queueEvent {
            sceneRenderer.applyWallpaperProperties(properties)
            // freeXForm points at whichever of the two arrays matches the current orientation, so
            // the scene receives that orientation's transform.
            if (xformChanged) {
                lib.sendFreeAlignmentXForm(sceneRenderer.sceneContext, freeXForm)
            }
        }
    }

    override fun setGeneralSettings(general: GeneralSettingsInfo) {
        enablePreviewTouchInput = general.touchInputEnabled
        // A maximum below 1 turns limiting off; for example 30 fps gives 1e9 / 30 ≈ 33,333,333 ns
        // per frame.
        maxFpsNano = if (general.maxFps < 1) 0.0 else 1000000000.0 / general.maxFps.toDouble()
    }

    override fun getWallpaperProperties(): HashMap<String, Property> {
        return properties!!
    }

    override fun getDefaultWallpaperProperties(): HashMap<String, Property> {
        return defaultProperties!!
    }

    override fun isAlignmentAvailable(): Boolean {
            // Alignment is offered when the scene supports it and the canvas aspect ratio falls
            // outside the VecUtil bounds, or when an alignment mode other than 0 is already set.
            val aspectRatio = canvasSize.x / canvasSize.y
            return supportsAlignment && (aspectRatio <= VecUtil.MIN_ALIGNMENT_RATIO || aspectRatio >= VecUtil.MAX_ALIGNMENT_RATIO || alignmentMode != 0)
        }

    override fun requestBitmap(callback: (Bitmap) -> Unit) {
        queueEvent {
            // toss out at least the 10 coming frames
            bitmapCallbackDelay = 10
            bitmapCallback = callback
        }
    }

    override fun setScreenRotation(rotation: Int) {
        // Skips the work when nothing changed, so repeated rotation reports do not queue redundant
        // native calls.
        if (screenRotation == rotation) return
        var orientation = "portrait"
        synchronized(this) {
            screenRotation = rotation
            when (screenRotation) {
                ROTATION_0 -> {
                    sensorMatrix[0] = 1f
                    sensorMatrix[1] = 1f
                    sensorMatrix[2] = -1f
                    sensorMatrix[3] = 0f
                    sensorMatrix[4] = 0f
                    sensorMatrix[5] = 0f
                }
                ROTATION_90 -> {
                    sensorMatrix[0] = 0f
                    sensorMatrix[1] = 0f
                    sensorMatrix[2] = -1f
                    sensorMatrix[3] = 1f
                    sensorMatrix[4] = -1f
                    sensorMatrix[5] = 0f
                }
                ROTATION_180 -> {
                    sensorMatrix[0] = -1f
                    sensorMatrix[1] = -1f
                    sensorMatrix[2] = -1f
                    sensorMatrix[3] = 0f
                    sensorMatrix[4] = 0f
                    sensorMatrix[5] = 0f
                }
                ROTATION_270 -> {
                    sensorMatrix[0] = 0f
                    sensorMatrix[1] = 0f
                    sensorMatrix[2] = -1f
                    sensorMatrix[3] = -1f
                    sensorMatrix[4] = 1f
                    sensorMatrix[5] = 0f
                }
            }
            // The orientation string is captured here and read later by the queued event, which
            // sends it as a one-key JSON property.
            orientation = if (Util.isRotationLandscape(screenRotation)) "landscape" else "portrait"
            if (properties != null) {
                properties!!["alignmentorientation"]!!.value = orientation
            }
            freeXForm = if (Util.isRotationLandscape(screenRotation)) freeXFormLandscape else freeXFormPortrait
        }
        queueEvent {
            synchronized(this) {
                lib.sendFreeAlignmentXForm(sceneRenderer.sceneContext, freeXForm)
                lib.applySceneProperties(sceneRenderer.sceneContext, "{\"alignmentorientation\":{\"value\":\"$orientation\"}}")
            }
        }
    }

    override fun cancelLoadingWallpaper() {
        sceneRenderer.cancelLoadingScene()
    }

    override fun setLoadCallback(runnable: Runnable) {
        this.loadCallback = runnable
    }

    override fun isSupportingAudioProcessing(): Boolean {
        return supportsAudioProcessing
    }

    override fun sendAudioData(fft64: FloatArray) {
        // copyInto throws if fft64 holds more than 64 floats; each queued event sends whatever the
        // cache holds when it runs, so closely spaced calls may all send the latest spectrum.
        synchronized(fftCache) { fft64.copyInto(fftCache) }
        queueEvent {
            synchronized(fftCache) {
                lib.sendAudioData(sceneRenderer.sceneContext, fftCache)
            }
        }
    }

    override fun sendNormalizedParallaxOffset(offset: PointF?, maxDistance: Float, speedFactor: Float) {
        queueEvent {
            // A null offset tells the scene that parallax input is absent, and zero coordinates
            // are sent in its place.
            if (offset == null) {
                lib.sendNormalizedParallaxOffset(sceneRenderer.sceneContext, false, 0f, 0f, maxDistance, speedFactor)
            } else {
                // The offset is rotated with sensorMatrix, which setScreenRotation may be
                // rewriting on another thread at the same time.
                lib.sendNormalizedParallaxOffset(sceneRenderer.sceneContext, true, offset.x * sensorMatrix[0] + offset.y * sensorMatrix[4], offset.y * sensorMatrix[1] + offset.x * sensorMatrix[3], maxDistance, speedFactor)
            }
        }
    }

    override fun sendTouchInput(x: Float, y: Float, down: Boolean) {
        queueEvent {
            lib.sendTouchInput(sceneRenderer.sceneContext, down, x, y)
        }
    }

    override fun sendForceInput(force2D: PointF) {
        queueEvent {
            lib.sendForceInput(sceneRenderer.sceneContext, force2D.x, force2D.y)
        }
    }

    override fun sendGravityInput(gravityX: Float, gravityY: Float, gravityZ: Float) {
        queueEvent {
            lib.sendGravityInput(sceneRenderer.sceneContext, gravityX * sensorMatrix[0] + gravityY * sensorMatrix[4], gravityX * sensorMatrix[3] + gravityY * sensorMatrix[1], gravityZ * sensorMatrix[2] + gravityZ * sensorMatrix[5])
        }
    }

    private fun onStop() {
        // Shutting down is queued on the GL thread; Renderer.shutdown returns early when no
        // context exists, so a later destroy does no second teardown.
        queueEvent { sceneRenderer.shutdown() }
    }

    /**
     * Every event is consumed (the listener returns true); scene touch input is forwarded only
     * while preview touch is enabled, and alignment handling happens regardless.
     */
    private var touchListener = OnTouchListener { v: View, e: MotionEvent ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (enablePreviewTouchInput) {
                    sendTouchInput(e.x, e.y, true)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (enablePreviewTouchInput) {
                    sendTouchInput(e.x, e.y, true)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (enablePreviewTouchInput) {
                    sendTouchInput(e.x, e.y, false)
                }
            }
        }

        // Mode 4 uses the free-transform handler; every other mode turns drags into a
        // one-dimensional alignment position.
        if (alignmentMode == 4) {
            // free alignment: the touch handler transforms a copy of the current matrix
            if (supportsAlignment) {
                // The handler works on a copy, which is written back under the view lock so that
                // setScreenRotation and loadScene never see a partly updated matrix.
                val matCopy = freeXForm.copyOf()

                freeAlignTouchHandler.configure(matCopy, canvasSize.x, canvasSize.y, width.toFloat(), height.toFloat(), 1f, 1f)
                freeAlignTouchHandler.onTouchEvent(e)
                synchronized(this) {
                    matCopy.copyInto(freeXForm)
                }

                queueEvent {
                    // The matrix is stored as a string under the property for the current
                    // orientation, so it can be saved with the other properties.
                    val xformProperty = if (Util.isRotationLandscape(screenRotation)) "alignmentfreexformlandscape" else "alignmentfreexform"
                    properties!![xformProperty]!!.value = Util.matrixToString(matCopy)

                    lib.sendFreeAlignmentXForm(sceneRenderer.sceneContext, matCopy)
                }
            }
        } else {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used, so the drag delta does not depend on the
                    // view's position.
                    startTouch = PointF(e.rawX, e.rawY)
                }

                MotionEvent.ACTION_MOVE -> {
                    val currentTouch = PointF(e.rawX, e.rawY)
                    // The delta is measured from the previous event, not from the initial down,
                    // and startTouch moves on each time; for example raw x 100 then 130 gives a
                    // delta x of 30.
                    val deltaPosition = PointF(currentTouch.x - startTouch.x, currentTouch.y - startTouch.y)
                    startTouch = currentTouch

                    // A canvas size of 1 by 1 is the value set before any scene reports its size,
                    // so drags do nothing until loadScene has queried it.
                    if (supportsAlignment && canvasSize.x > 1 && canvasSize.y > 1) {
                        val imageAspectRatio = canvasSize.x / canvasSize.y
                        val viewAspectRatio = (width.toFloat() / height.toFloat())

                        if (Util.isRotationLandscape(screenRotation)) {
                            alignmentPositionLandscape = Util.updateAlignment(alignmentMode, alignmentPositionLandscape, deltaPosition, imageAspectRatio >= viewAspectRatio, canvasSize.x, canvasSize.y, width.toFloat(), height.toFloat())
                        } else {
                            alignmentPosition = Util.updateAlignment(alignmentMode, alignmentPosition, deltaPosition, imageAspectRatio >= viewAspectRatio, canvasSize.x, canvasSize.y, width.toFloat(), height.toFloat())
                        }

                        queueEvent {
                            properties?.let { props ->
                                props["alignmentposition"]!!.value = alignmentPosition
                                props["alignmentpositionlandscape"]!!.value = alignmentPositionLandscape
                                // Both positions are sent on every drag, for example
                                // {"alignmentposition":{"value":50.0},"alignmentpositionlandscape":{"value":42.5}}.
                                lib.applySceneProperties(sceneRenderer.sceneContext, "{\"alignmentposition\":{\"value\":$alignmentPosition},\"alignmentpositionlandscape\":{\"value\":$alignmentPositionLandscape}}")
                            }
                        }
                    }
                }
            }
        }

        true
    }

    /**
     * Runs on the GL thread and owns the native scene context; every call guards on sceneContext,
     * where 0 means no context is alive.
     */
    private inner class Renderer : GLSurfaceView.Renderer {
        var surfaceValid = false
        var sceneContext = 0
        var wallpaperWidth = 0
        var wallpaperHeight = 0

        // set if a scene is attempted to be loaded without a valid surface
        var pendingScene: String? = null

        /**
         * Creates the context lazily, replaces any running scene, then builds the property maps
         * and pushes them to the scene before posting loadCallback to the UI handler.
         */
        private fun loadScene(packageFile: String) {
            if (sceneContext == 0) {
                sceneContext = lib.initContext(context)
            }
            lib.shutdownScene(sceneContext)
            lib.initScene(sceneContext, packageFile)
            // These are the view's dimensions; when the view has not been laid out yet, sizing is
            // left to onSurfaceChanged.
            if (width > 0 && height > 0) {
                lib.resizeScene(sceneContext, this@SceneWallpaperView.width, height)
            }

            // query canvas size
            lib.getSceneCanvasSize(sceneContext, canvasSize)

            // query feature flags and set up default properties accordingly
            val featureFlags = lib.getSceneFeatureFlags(sceneContext)
            // Each feature is one bit of the returned flags; for example 0x6 enables alignment and
            // parallax but not audio or physics.
            supportsAudioProcessing = (featureFlags and 0x1) != 0
            supportsAlignment = (featureFlags and 0x2) != 0
            val supportsParallax = (featureFlags and 0x4) != 0
            val supportsEnvironmentPhysics = (featureFlags and 0x8) != 0
            // Defaults are rebuilt on every load, so the extras added below only ever come from
            // the scene now being loaded.
            defaultProperties = Util.getPropertiesFromJson(PropertyList.defaultSceneProperties)

            if (supportsParallax || supportsEnvironmentPhysics) {
                // enable parallax by default if the property exists
                defaultProperties!!["mobileparallax"]?.value = 1.0
            }
            if (supportsAlignment) {
                Util.extendProperties(defaultProperties!!, Util.getPropertiesFromJson(PropertyList.alignmentModes))
            }
            if (supportsAudioProcessing) {
                Util.extendProperties(defaultProperties!!, Util.getPropertiesFromJson(PropertyList.audioRecordingProperties))
            }
            if (supportsEnvironmentPhysics) {
                Util.extendProperties(defaultProperties!!, Util.getPropertiesFromJson(PropertyList.environmentPhysicsProperties))
            }

            // query the scene
            val sceneJson = lib.getSceneProperties(sceneContext)
            if (sceneJson != null) {
                // Properties the scene declares itself are added to the defaults, or replace the
                // value of a default with the same key.
                Util.addPropertyOrUpdateValue(defaultProperties!!, Util.getPropertiesFromJson(sceneJson))
            }

            // Each entry is copied, so later edits to properties leave the defaults intact for
            // getDefaultWallpaperProperties.
            properties = HashMap()
            synchronized(this@SceneWallpaperView) {
                // copy the default properties
                for ((key, value) in defaultProperties!!) {
                    properties!![key] = Property(value)
                }

                // apply saved properties
                val savedProperties = Util.readWallpaperProperties(context, packageFile)
                if (savedProperties != null) {
                    // Saved values for this package file are applied over the defaults, and only
                    // for keys already present in the map.
                    Util.updatePropertyValues(properties!!, Util.getPropertiesFromJson(savedProperties))
                }

                val actualOrientation = if (Util.isRotationLandscape(screenRotation)) "landscape" else "portrait"
                properties!!["alignmentorientation"]!!.value = actualOrientation


                // The whole map goes to the scene in one call, including the orientation set just
                // above.
                lib.applySceneProperties(sceneContext, Gson().toJson(properties))

                // cache some properties that need an update when the properties are updated
                val newAlignmentPosition = properties!!["alignmentposition"]!!.value
                val newAlignmentPositionLandscape = properties!!["alignmentpositionlandscape"]!!.value
                // Values are parsed from their string forms, so both numbers and numeric strings
                // are accepted.
                alignmentPosition = newAlignmentPosition.toString().toFloat()
                alignmentPositionLandscape = newAlignmentPositionLandscape.toString().toFloat()

                Util.anyToMatrix(properties!!["alignmentfreexform"]!!.value, freeXFormPortrait)

                Util.anyToMatrix(properties!!["alignmentfreexformlandscape"]!!.value, freeXFormLandscape)

                if (supportsAlignment) {
                    alignmentMode = properties!!["alignment"]!!.value.toString().toDouble().toInt()


                    freeXForm = if (Util.isRotationLandscape(screenRotation)) freeXFormLandscape else freeXFormPortrait

                    lib.sendFreeAlignmentXForm(sceneContext, freeXForm)
                }
            }

            // signal done to the view
            val handler = getActiveHandler()
            if (handler != null) {
                // The load-finished callback is posted to the view's handler, or to customHandler
                // when the view has none.
                handler.post { loadCallback?.run() }
            }
        }

        fun requestLoadScene(packageFile: String) {
            // Before onSurfaceCreated, and after shutdown, a request is only remembered; the
            // latest request replaces any earlier one.
            if (surfaceValid) {
                loadScene(packageFile)
            } else {
                pendingScene = packageFile
            }
        }

        fun cancelLoadingScene() {
            if (sceneContext != 0) {
                lib.cancelLoadingScene(sceneContext)
            }
        }

        fun shutdown() {
            if (sceneContext == 0) {
                return
            }

            lib.shutdownScene(sceneContext)
            lib.destroyContext(sceneContext)
            sceneContext = 0
            // Clearing surfaceValid means the next surface callback must see a new load request
            // before anything is drawn again.
            surfaceValid = false
            pendingScene = null
        }

        fun applyWallpaperProperties(properties: String) {
            if (sceneContext != 0) {
                lib.applySceneProperties(sceneContext, properties)
            }
        }

        override fun onDrawFrame(gl: GL10) {
            if (sceneContext == 0) {
                return
            }

            // update and render the scene
            lib.updateScene(sceneContext)
            // Counts frames down after requestBitmap; when the count reaches 0, the frame just
            // drawn is read back at the surface size and the callback is cleared.
            if (bitmapCallbackDelay > 0) {
                bitmapCallbackDelay -= 1
                if (bitmapCallbackDelay <= 0 && bitmapCallback != null && wallpaperWidth != 0 && wallpaperHeight != 0) {
                    GLUtil.getBitmapFromGL(gl, wallpaperWidth, wallpaperHeight)?.let { bitmapCallback!!.invoke(it) }
                    bitmapCallback = null
                }
            }

            // limit the frame rate if a maximum is set
            val currentTime = System.nanoTime()
            val deltaTime = currentTime - lastDrawTime
            // Example: with a budget of 33,333,333 ns and a frame that took 10,000,000 ns,
            // sleepTime is 23,333,333, which is split into 23 ms and 333,333 ns; an overrun or an
            // unlimited budget gives a negative part, and no sleep happens.
            var sleepTime = if (maxFpsNano >= 1.0) (maxFpsNano - deltaTime).toLong() else -1L
            val ms = sleepTime / 1000000
            sleepTime -= 1000000 * ms
            if (ms >= 0 && sleepTime >= 0) {
                Thread.sleep(ms, sleepTime.toInt())
            }
            // The next frame's time is counted from here, so this sleep is not taken as frame time.
            lastDrawTime = System.nanoTime()
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            wallpaperWidth = width
            wallpaperHeight = height
            if (sceneContext != 0) {
                lib.resizeScene(sceneContext, width, height)
            }
            // A scene requested while the surface was invalid is loaded on the first size change,
            // which covers a surface that is only changed and not created again after shutdown.
            if (!surfaceValid) {
                if (pendingScene != null) {
                    surfaceValid = true
                    loadScene(pendingScene!!)
                    pendingScene = null
                }
            }
        }

        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            // Loads any scene requested before the surface existed, now that GL calls are
            // possible.
            surfaceValid = true
            if (pendingScene != null) {
                loadScene(pendingScene!!)
                pendingScene = null
            }
        }
    }

    init {
        setEGLContextClientVersion(3)
        // Asks for 8 bits each of red, green and blue, no alpha, a 16-bit depth buffer and no
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0)

        // keep the EGL context while paused
        preserveEGLContextOnPause = true

        // Touch input reaches the scene and the alignment logic only through this listener, so
        // without it neither receives touches.
        if (holderDelegate == null) {
            setOnTouchListener(touchListener)
        }

        // Both free transforms start as identity, so the scene sees no free-alignment offset until
        // a load or a property sets one.
        Matrix.setIdentityM(freeXFormPortrait, 0)
        Matrix.setIdentityM(freeXFormLandscape, 0)
    }
}
