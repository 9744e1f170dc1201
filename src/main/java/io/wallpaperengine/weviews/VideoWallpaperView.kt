/*
 * Shows a video, animated GIF or still image as a wallpaper: a WallpaperDrawable writes frames
 * into a SurfaceTexture bound to an external OES texture, and the GL renderer samples that texture
 * onto a full-screen quad. loadWallpaper picks the drawable by MIME type, builds a property map
 * from defaults plus saved JSON, and applyPropertiesInternal turns it into alignment, flip,
 * colour-correction and playback-rate state. scaleVideo turns the alignment mode into quad scale,
 * translation and viewport scale, and onDrawFrame turns those into matrices, switches shader
 * programs and adds smoothed parallax on every frame. Touch, property and lifecycle calls share
 * this state with the GL thread under the view's monitor or through queueEvent. onFrameAvailable
 * sets updateSurface and releases frameSemaphore, and onDrawFrame waits on that semaphore for up
 * to 50 ms between frames.
 */
package io.wallpaperengine.weviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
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
import io.wallpaperengine.weutil.VirtualFileRange
import io.wallpaperengine.wrapper.SceneLib

import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.max
import kotlin.math.pow

class VideoWallpaperView(context: Context) : GLSurfaceView(context, null), GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, WallpaperControls {

    /**
     * Watchdog posted 5000 ms after VideoDrawable.play. onDrawFrame clears pendingReloadCheck and
     * removes this Runnable once a decoded frame is latched, so it only runs when no frame has
     * arrived since play. It then reloads currentFile, unless the surface is invalid or playback
     * is paused.
     */
    private val reloadWallpaper = object : Runnable {
        override fun run() {
            if (currentFile != null && isSurfaceValid) {
                pendingReloadCheck = false
                if (!isPaused) loadWallpaper(currentFile!!)
            }
        }
    }
    /**
     * True between VideoDrawable.play and the first frame onDrawFrame consumes; pause, stop and
     * loadWallpaper clear it or cancel the posted watchdog.
     */
    private var pendingReloadCheck = false
    var customHandler: Handler? = null
    /**
     * Prefers the view's own handler, which exists while it is attached to a window, and falls
     * back to customHandler; when both are null, every post and removeCallbacks made through it is
     * skipped.
     */
    internal fun getActiveHandler(): Handler? {
        return if (handler != null) handler else customHandler
    }
    companion object {
        /**
         * Each vertex is five floats (x, y, z, u, v), so the stride is 5 * 4 = 20 bytes and
         * positions start at byte 0.
         */
        private const val FLOAT_SIZE_BYTES: Int = 4
        private const val VERTICES_STRIDE_BYTES: Int = 5 * FLOAT_SIZE_BYTES
        private const val VERTICES_POS_OFFSET: Int = 0 * FLOAT_SIZE_BYTES
        // Offset of the uv components, counted in floats
        private const val VERTICES_UV_OFFSET: Int = 3
        /**
         * Texture target for textures that are fed by a SurfaceTexture; it is used for binding and
         * filter setup instead of GL_TEXTURE_2D.
         */
        private const val GL_TEXTURE_EXTERNAL_OES = 0x8D65
        /**
         * Four corners of clip space drawn as a triangle strip, so two triangles cover -1..1 in x
         * and y; uv runs 0..1 and is passed through stMatrix from the SurfaceTexture before
         * sampling.
         */
        private val VERTICES_DATA: FloatArray = floatArrayOf(
            // x, y, z,     u, v
            -1f, -1f, 0f,   0f, 0f,
            1f,  -1f, 0f,   1f, 0f,
            -1f,  1f, 0f,   0f, 1f,
            1f,   1f, 0f,   1f, 1f
        )

        /**
         * GLSL ES 3.00 vertex stage: position goes through uMVPMatrix, and texture coordinates go
         * through uSTMatrix so the producer's crop and flip are honoured.
         */
        private const val VERTEX_SHADER: String = """#version 300 es
            uniform mat4 uMVPMatrix;
            uniform mat4 uSTMatrix;
            in vec4 aPosition;
            in vec2 aTextureCoord;
            out vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = (uSTMatrix * vec4(aTextureCoord, 0, 1)).xy;
            }
        """
        /**
         * GLSL ES 1.00 copy of the vertex stage, used when compiling or linking the 3.00 version
         * throws.
         */
        private const val VERTEX_SHADER_100: String = """#version 100
            uniform mat4 uMVPMatrix;
            uniform mat4 uSTMatrix;
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = (uSTMatrix * vec4(aTextureCoord, 0, 1)).xy;
            }
        """
        /**
         * Plain pass-through fragment stage that samples the external texture with no colour
         * change.
         */
        private const val FRAGMENT_SHADER: String = """#version 300 es
            #extension GL_OES_EGL_image_external : require
            #extension GL_OES_EGL_image_external_essl3 : enable
            precision mediump float;
            in vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            out vec4 oColor;
            void main() {
                oColor = texture(sTexture, vTextureCoord);
            }
        """
        /**
         * GLSL ES 1.00 form of the pass-through fragment stage, paired with VERTEX_SHADER_100 in
         * the fallback path.
         */
        private const val FRAGMENT_SHADER_100: String = """#version 100
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """

        /**
         * Colour-correction stage with g_Params = (brightness, contrast, saturation, hue shift).
         * Contrast mixes toward mid-grey first, e.g. y = 0.5 turns a channel of 1.0 into 0.75. In
         * HSV, brightness then scales V, saturation scales S and the shift is added to H; hsv2rgb
         * wraps H with fract, so a shift of 0.5 is half a turn.
         */
        private const val FRAGMENT_SHADER_CC: String = """#version 300 es
            #extension GL_OES_EGL_image_external : require
            #extension GL_OES_EGL_image_external_essl3 : enable
            precision mediump float;
            vec3 hsv2rgb(vec3 c)
            {
                vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);
                vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);
                return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);
            }
            
            vec3 rgb2hsv(vec3 RGB)
            {
                vec4 P = (RGB.g < RGB.b) ? vec4(RGB.bg, -1.0, 2.0/3.0) : vec4(RGB.gb, 0.0, -1.0/3.0);
                vec4 Q = (RGB.r < P.x) ? vec4(P.xyw, RGB.r) : vec4(RGB.r, P.yzx);
                float C = Q.x - min(Q.w, Q.y);
                float H = abs((Q.w - Q.y) / (6.0 * C + 1e-10) + Q.z);
                
                vec3 HCV = vec3(H, C, Q.x);
                float S = HCV.y / (HCV.z + 1e-10);
                return vec3(HCV.x, S, HCV.z);
            }

            in vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            uniform vec4 g_Params;
            out vec4 oColor;
            void main() {
                vec4 albedo = texture(sTexture, vTextureCoord);
                albedo.rgb = mix(vec3(0.5), albedo.rgb, g_Params.y);
                
                vec3 hsv = rgb2hsv(albedo.xyz);
                hsv.z *= g_Params.x;
                hsv.y *= g_Params.z;
                hsv.x += g_Params.w;
                albedo.rgb = hsv2rgb(hsv);
                oColor = albedo;
            }
        """

        /**
         * GLSL ES 1.00 form of the colour-correction stage, with the same g_Params layout and
         * order of operations.
         */
        private const val FRAGMENT_SHADER_CC_100: String = """#version 100
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            vec3 hsv2rgb(vec3 c)
            {
                vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);
                vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);
                return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);
            }
            
            vec3 rgb2hsv(vec3 RGB)
            {
                vec4 P = (RGB.g < RGB.b) ? vec4(RGB.bg, -1.0, 2.0/3.0) : vec4(RGB.gb, 0.0, -1.0/3.0);
                vec4 Q = (RGB.r < P.x) ? vec4(P.xyw, RGB.r) : vec4(RGB.r, P.yzx);
                float C = Q.x - min(Q.w, Q.y);
                float H = abs((Q.w - Q.y) / (6.0 * C + 1e-10) + Q.z);
                
                vec3 HCV = vec3(H, C, Q.x);
                float S = HCV.y / (HCV.z + 1e-10);
                return vec3(HCV.x, S, HCV.z);
            }

            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            uniform vec4 g_Params;
            void main() {
                vec4 albedo = texture2D(sTexture, vTextureCoord);
                albedo.rgb = mix(vec3(0.5), albedo.rgb, g_Params.y);
                
                vec3 hsv = rgb2hsv(albedo.xyz);
                hsv.z *= g_Params.x;
                hsv.y *= g_Params.z;
                hsv.x += g_Params.w;
                albedo.rgb = hsv2rgb(hsv);
                gl_FragColor = albedo;
            }
        """

        /**
         * Throws when the shader object can't be created or the compile fails. On a compile
         * failure it logs the info log and deletes the shader first. Callers catch that exception
         * to retry with the 1.00 sources.
         */
        private fun createShader(type: Int, source: String): Int {
            val shader: Int = GLES30.glCreateShader(type)
            if (shader == 0){
                throw RuntimeException("Cannot create shader $type\n$source")
            }
            GLES30.glShaderSource(shader, source)
            GLES30.glCompileShader(shader)
            val status: IntArray = intArrayOf(GLES30.GL_FALSE)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
            if (status.first() == GLES30.GL_FALSE){
                Log.e("MOVIE_SHADER", "Failed to compile shader source")
                Log.e("MOVIE_SHADER", GLES30.glGetShaderInfoLog(shader))
                GLES30.glDeleteShader(shader)
                throw RuntimeException("Could not compile shader $source\n$type")
            }
            return shader
        }

        /**
         * Links the vertex and fragment stages into a program. A link failure deletes the program
         * and throws with the info log, which the callers' fallback handles like a compile
         * failure.
         */
        private fun createProgram(vertex : String = VERTEX_SHADER, fragment : String = FRAGMENT_SHADER): Int {
            val vertexShader: Int = createShader(GLES30.GL_VERTEX_SHADER, vertex)
            val fragmentShader: Int = createShader(GLES30.GL_FRAGMENT_SHADER, fragment)
            val program: Int = GLES30.glCreateProgram()
            if (program == 0){
                throw RuntimeException("Cannot create program")
            }
            GLES30.glAttachShader(program, vertexShader)
            GLES30.glAttachShader(program, fragmentShader)
            GLES30.glLinkProgram(program)
            val linkStatus = intArrayOf(GLES30.GL_FALSE)
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus.first() != GLES30.GL_TRUE){
                val info: String = GLES30.glGetProgramInfoLog(program)
                GLES30.glDeleteProgram(program)
                throw RuntimeException("Cannot link program $program, Info: $info")
            }
            return program
        }

        /**
         * Returns Nothing, so the compiler treats a call as the end of that branch and attr and
         * uniform need no return value after it.
         */
        private fun fail(text : String) : Nothing {
            throw RuntimeException(text)
        }
    }

    /**
     * Packed 0xRRGGBB taken from schemecolor; it is only used to clear the background in alignment
     * modes 1 and 2.
     */
    private var clearColor : Int = 0

    private var alignmentMode = 0 //0 default, 1 fit, 2 freexform

    /**
     * Alignment positions are stored centred, from -0.5 to 0.5: property percent * 0.01 - 0.5, so
     * 50 maps to 0 and 100 maps to 0.5.
     */
    private var alignmentPosition : Float = 0f
    private var alignmentPositionLandscape: Float = 0f
    private var flipHorizontally: Boolean = false
    /**
     * Target parallax offset after the rotation and alignment factors are applied; null turns
     * parallax off and lets onDrawFrame wait on frameSemaphore.
     */
    private var parallaxOffset: PointF? = null
    private var pixelArtOptimization = false

    /**
     * mvpMatrix holds the base transform. mvpMatrixPrlxCpy is rebuilt from it on each frame with
     * the parallax translation, so offsets never pile up from frame to frame.
     */
    private var mvMatrix: FloatArray = FloatArray(16)
    private var pMatrix: FloatArray = FloatArray(16)
    private var mvpMatrix: FloatArray = FloatArray(16)
    private var mvpMatrixPrlxCpy: FloatArray = FloatArray(16)
    private var stMatrix: FloatArray = FloatArray(16)

    /**
     * freeXForm points at one of the two orientation arrays, not at a copy. Writing through it
     * changes that orientation's matrix, and setScreenRotation switches which array it points at.
     */
    private var freeXFormPortrait = FloatArray(16)
    private var freeXFormLandscape = FloatArray(16)
    private var freeXForm = freeXFormPortrait
    private val freeAlignTouchHandler = FreeAlignTouchHandler(context, "video")
    /**
     * Direct buffer in native byte order, as glBufferData needs. Its position is reset to 0 after
     * put so the upload starts at the first float.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(VERTICES_DATA.size * FLOAT_SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .also { it.put(VERTICES_DATA).position(0) }

    private var textureId = 0
    private var program = 0
    private var positionHandle: Int = 0
    private var textureHandle: Int = 0
    private var mvpMatrixHandle: Int = 0
    private var stMatrixHandle: Int = 0

    private var startTouch = PointF()

    /**
     * Playback speed as a factor: the rate property is a percentage, so 100 becomes 1.0;
     * VideoDrawable clamps it to at least 0.01.
     */
    var rate = 1.0f

    /**
     * wallpaperScale and wallpaperTranslation place the quad in model space, and viewportScale is
     * the projection scale; scaleVideo writes all three.
     */
    private var wallpaperScale = PointF(1.0f, 1.0f)
    private var wallpaperTranslation = PointF(0.0f, 0.0f)
    private var viewportScale = PointF(1.0f, 1.0f)
    /**
     * Per-rotation coefficients for the incoming parallax: x' = x*[0] + y*[3] and y' = y*[1] +
     * x*[2]. The identity (1, 1, 0, 0) is used at ROTATION_0.
     */
    private val parallaxMatrix = floatArrayOf(1f, 1f, 0f, 0f)

    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * wDefaultProperties is the parsed default set; wProperties is the working map that is edited
     * by touch and property updates and returned to callers.
     */
    private var wDefaultProperties : HashMap<String, Property>? = null
    private var wProperties : HashMap<String, Property>? = null

    /**
     * In mode 2, FreeAlignTouchHandler edits a copy of freeXForm, and the result is copied back
     * under the lock so the GL thread never reads a half-written matrix. Persisting the property
     * and redrawing run later on the GL thread. In the other modes, horizontal or vertical drags
     * move the alignment position.
     */
    private val touchListener = View.OnTouchListener { _, ev ->
        if (alignmentMode == 2) {
            // Use free align touch handler
            val freeXFormCpy = freeXForm.copyOf()

            // Configure handler
            freeAlignTouchHandler.configure(freeXFormCpy, wallpaperView!!.width().toFloat(), wallpaperView!!.height().toFloat(), surfaceWidth.toFloat(), surfaceHeight.toFloat(), viewportScale.x, viewportScale.y)

            // Handle touch
            freeAlignTouchHandler.onTouchEvent(ev)
            // Transfer result to free transform in renderer thread
            synchronized(this) {
                // copyInto writes into whichever orientation array freeXForm points at, so the
                // edit persists for that orientation.
                freeXFormCpy.copyInto(freeXForm, 0)
            }

            // Queue property update in regular thread
            queueEvent {
                //Write properties
                val propName = if (Util.isRotationLandscape(screenRotation)) "alignmentfreexformlandscape" else "alignmentfreexform"
                // The key follows the current orientation, matching the array freeXForm points at,
                // so each orientation keeps its own stored matrix.
                wProperties!![propName]!!.value = Util.matrixToString(freeXForm)
                synchronized(this@VideoWallpaperView) {
                    transformsDirty = true
                    if (surfaceTexture != null) {
                        wallpaperView!!.invalidate()
                    }
                }
                // updateParallaxOffsets scales parallaxOffset in place, so it is reset to the last
                // raw value first; otherwise the factors for the old and new alignment would be
                // multiplied together.
                if (isLoaded && parallaxOffset != null){
                    parallaxOffset!!.x = lastSentRawParallax.x
                    parallaxOffset!!.y = lastSentRawParallax.y
                    updateParallaxOffsets()
                }
            }

            return@OnTouchListener true
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Deltas are measured between consecutive events in raw screen coordinates, so
                // startTouch moves with each ACTION_MOVE.
                startTouch = PointF(ev.rawX, ev.rawY)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val newTouch = PointF(ev.rawX, ev.rawY)
                val delta = PointF(newTouch.x - startTouch.x, newTouch.y - startTouch.y)
                startTouch = newTouch

                if (isLoaded && isAlignmentAvailable()) {
                    val imageWidth = wallpaperView!!.width().toFloat()
                    val imageHeight = wallpaperView!!.height().toFloat()
                    val movieAspect = imageWidth / imageHeight
                    val surfaceAspect = width.toFloat() / height.toFloat()
                    val landscapeMode = Util.isRotationLandscape(screenRotation)
                    if (landscapeMode) {
                        // The centred position is turned back into a percentage for
                        // Util.updateAlignment and the result is centred again. For example, 0.1
                        // is sent as 60, and a returned 65 is stored as 0.15.
                        alignmentPositionLandscape = Util.updateAlignment(alignmentMode, (alignmentPositionLandscape * 100.0f) + 50.0f, delta, movieAspect >= surfaceAspect, imageWidth, imageHeight, width.toFloat(), height.toFloat()) * 0.01f - 0.5f
                    }else{
                        alignmentPosition = Util.updateAlignment(alignmentMode, (alignmentPosition * 100.0f) + 50.0f, delta, movieAspect >= surfaceAspect, imageWidth, imageHeight, width.toFloat(), height.toFloat()) * 0.01f - 0.5f
                    }
                    // Recomputes translation from the new position and marks the transforms dirty,
                    // so the change shows on the next latched frame.
                    scaleVideo()

                    synchronized(this) {
                        // Both orientation values are written back, so the stored properties stay
                        // in step with the in-memory positions.
                        wProperties!!["alignmentposition"]!!.value = (alignmentPosition * 100.0f) + 50.0f
                        wProperties!!["alignmentpositionlandscape"]!!.value = (alignmentPositionLandscape * 100.0f) + 50.0f
                    }
                    if (isLoaded){
                        // Parallax factors depend on alignment, so they are recomputed from the
                        // raw offset on the GL thread, where parallaxOffset is otherwise written.
                        queueEvent{
                            if (parallaxOffset != null) {
                                parallaxOffset!!.x = lastSentRawParallax.x
                                parallaxOffset!!.y = lastSentRawParallax.y
                                updateParallaxOffsets()
                            }
                        }
                    }
                }
                true
            }
            else -> true
        }
    }

    internal var surfaceTexture : SurfaceTexture? = null
    private var holderDelegate : SurfaceHolder? = null
    private var wallpaperView : WallpaperDrawable? = null
    private var isSurfaceValid =  false
    private var pendingFile : String? = null
    private var currentFile : String? = null
    private var isPaused = false
    private var isLoaded = false
    /**
     * True only from the end of a successful load until a pause, stop or destroy; onDrawFrame only
     * waits for frames while it is set.
     */
    private var isProducingFrames = false
    private var bitmapCallback : ((Bitmap) -> Unit)? = null
    private var loadCallback : Runnable? = null
    private var screenRotation = 0
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame under the monitor; a set flag means the
     * SurfaceTexture holds a newer image to latch.
     */
    private var updateSurface = false
    /**
     * transformsDirty asks onDrawFrame to rebuild and upload the matrices; shaderProgramDirty asks
     * it to select a program and rebind attributes.
     */
    private var transformsDirty = true
    private var shaderProgramDirty = true
    /**
     * Starts with one permit. onFrameAvailable and the lifecycle calls release it to wake
     * onDrawFrame, and each release adds a permit, so extra releases let that many later waits
     * return at once.
     */
    internal val frameSemaphore: Semaphore = Semaphore(1)

    // WEC Related
    private var wecEnabled = false
    /**
     * Neutral colour-correction defaults: scales of 1 and a hue shift of 0 leave colours as they
     * are in FRAGMENT_SHADER_CC, apart from rounding through HSV.
     */
    private var wecBrightness: Float = 1f
    private var wecContrast: Float = 1f
    private var wecSaturation: Float = 1f
    private var wecHueShift: Float = 0f
    /**
     * Must be assigned before loading a non-local video, since VideoDrawable.load reads it and an
     * unassigned lateinit property throws on access.
     */
    lateinit var lib: SceneLib
    private var ccSimpleHandle: Int = 0
    private var programCC: Int = 0
    private var parallaxMaxDistance: Float = VecUtil.PARALLAX_MAX_DIST
    private var parallaxSpeedFactor: Float = 1.0f
    /**
     * Starts at 0, so the first parallax frame sees a huge delta, which the 0.25 cap in
     * onDrawFrame absorbs.
     */
    private var lastNanoTime = 0L
    private var parallaxOffsetSmoothed: PointF = PointF(0f, 0f)
    /**
     * Selects the source in VideoDrawable.load: a URI opened through the content resolver, or a
     * range read from a file under filesDir through lib.
     */
    var isLocalPlayer = false

    /**
     * Claims Util.holderDelegateHack once, under Util's lock, and clears it so no other view takes
     * the same holder; with none handed over, the platform holder is used.
     */
    override fun getHolder(): SurfaceHolder {
        // Take over the holder handed over through Util, if there is one
        synchronized(Util) {
            if (holderDelegate == null) {
                holderDelegate = Util.holderDelegateHack
                Util.holderDelegateHack = null
            }
        }
        return holderDelegate ?: super.getHolder()
    }

    /**
     * Turns p in place by the upper-left 2x2 of freeXForm with its off-diagonal terms negated: x'
     * = f0*x - f4*y and y' = -f1*x + f5*y. Matrices are column-major, so a pure rotation by θ is
     * undone, e.g. 90° maps (1, 0) to (0, -1).
     */
    private fun rotatePoint(m: FloatArray, p: PointF){
        val x = p.x
        val y = p.y
        p.x = (freeXForm[0] * x) + (-freeXForm[4] * y)
        p.y = (-freeXForm[1] * x) + (freeXForm[5] * y)
    }

    /**
     * Runs on the thread that produced the frame, and is also called directly by the GIF and image
     * drawables after each Canvas draw. It only flags the frame and wakes the GL thread.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        synchronized(this) { updateSurface = true }
        frameSemaphore.release()
    }

    /**
     * Builds T * S, so each quad vertex is scaled first and then shifted: x' = scale.x * x +
     * translation.x.
     */
    private fun getWallpaperSpaceMatrix(out: FloatArray) {
        Matrix.setIdentityM(out, 0)
        Matrix.translateM(out, 0, wallpaperTranslation.x, wallpaperTranslation.y, 0.0f)
        Matrix.scaleM(out, 0, wallpaperScale.x, wallpaperScale.y, 1f)
    }

    /**
     * Order per frame: latch any new image, select the program, rebuild matrices, add parallax,
     * clear, draw, serve a pending bitmap request, then wait briefly for the next frame.
     */
    override fun onDrawFrame(gl: GL10) {
        var dirtyTransforms = false

        synchronized(this) {
            // updateTexImage must run on the GL thread with the context current. Transforms are
            // only rebuilt on frames that latch a new image, because stMatrix can change with each
            // image; that is why scaleVideo and the drawables' invalidate produce a frame.
            if (updateSurface) {
                surfaceTexture!!.updateTexImage()
                surfaceTexture!!.getTransformMatrix(stMatrix)
                updateSurface = false
                dirtyTransforms = transformsDirty
                transformsDirty = false
                GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
                // The magnification filter is set again on each latched frame, so a
                // pixelartoptimization change takes effect on the next image.
                if (pixelArtOptimization) {
                    GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
                }else{
                    GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
                }
                // A frame has arrived, so the reload watchdog armed by VideoDrawable.play is
                // cancelled.
                if (pendingReloadCheck){
                    pendingReloadCheck = false
                    getActiveHandler()?.removeCallbacks(reloadWallpaper)
                }
            }
        }

        if (shaderProgramDirty) {
            shaderProgramDirty = false

            // The colour-correction program is built on first use and then kept. g_Params is set
            // after glUseProgram because glUniform* writes to the current program.
            val prog: Int = if (wecEnabled) {
                if (programCC == 0) {
                    programCC = try {
                        createProgram(VERTEX_SHADER, FRAGMENT_SHADER_CC)
                    } catch (_: Exception) {
                        createProgram(VERTEX_SHADER_100, FRAGMENT_SHADER_CC_100)
                    }
                    ccSimpleHandle = uniform("g_Params", programCC)
                }
                GLES30.glUseProgram(programCC)
                GLES30.glUniform4f(ccSimpleHandle, wecBrightness, wecContrast, wecSaturation, wecHueShift)
                programCC
            } else {
                GLES30.glUseProgram(program)
                program
            }

            // Attribute and uniform locations can differ between the two programs, so they are
            // queried again and the vertex layout is rebound from vbo.
            positionHandle = attr("aPosition", prog)
            textureHandle = attr("aTextureCoord", prog)
            mvpMatrixHandle = uniform("uMVPMatrix", prog)
            stMatrixHandle = uniform("uSTMatrix", prog)

            // Bind stuff to globject
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
            GLES30.glEnableVertexAttribArray(positionHandle)
            GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, VERTICES_STRIDE_BYTES, VERTICES_POS_OFFSET)
            GLES30.glEnableVertexAttribArray(textureHandle)
            GLES30.glVertexAttribPointer(textureHandle, 2, GLES30.GL_FLOAT, false, VERTICES_STRIDE_BYTES, VERTICES_UV_OFFSET * FLOAT_SIZE_BYTES)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        }

        if (dirtyTransforms) {
            // Calculate projection/model view matrixes
            getWallpaperSpaceMatrix(mvMatrix)
            // Free transform is multiplied on the left, so it acts after the wallpaper-space scale
            // and shift.
            if (alignmentMode == 2) {
                // Apply free xform if applicable
                Matrix.multiplyMM(mvMatrix, 0, freeXForm, 0, mvMatrix.copyOf(), 0)
            }
            // The flip is multiplied on the right, so it mirrors the quad in its own space before
            // scale, translation and free transform.
            if (flipHorizontally) {
                // Apply horizontal scaling
                Matrix.scaleM(mvMatrix, 0, -1f, 1f, 1f)
            }
            Matrix.setIdentityM(pMatrix, 0)
            Matrix.scaleM(pMatrix, 0, viewportScale.x, viewportScale.y, 1.0f)

            Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvMatrix, 0)

            // Uniforms belong to the program that is current now, so a program switch needs a
            // transform rebuild; the wec_* branches set transformsDirty for that reason.
            GLES30.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0)
            GLES30.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
        }

        // Moves the smoothed offset toward the target by min(0.25, elapsed ms) *
        // parallaxSpeedFactor of the gap on each frame. At 16 ms with speedFactor 1.0 (stored as
        // 0.5), the factor is 0.125, so a target of 0.4 from 0 gives 0.05.
        if (parallaxOffset != null) {
            // Smooth the parallax movement by lerping towards the target offset

            // Acquire delta factored time
            val nanoTimeCurr = System.nanoTime()
            // Elapsed time in milliseconds
            val delta = (nanoTimeCurr - lastNanoTime).toFloat() / 1_000_000f
            lastNanoTime = nanoTimeCurr
            // Calculate speed factor
            val speedFactor = Math.min(0.250f, delta) * parallaxSpeedFactor

            // This is needed so we can tell if our movement caped
            val clampMovement = parallaxMaxDistance > 0f

            // Apply Lerp
            val lerpOutVec = PointF(parallaxOffset!!.x, parallaxOffset!!.y)
            // A flipped wallpaper mirrors the target, so the smoothed offset still moves toward it.
            if (flipHorizontally) {
                lerpOutVec.x = -lerpOutVec.x
            }
            lerpOutVec.offset(-parallaxOffsetSmoothed.x, -parallaxOffsetSmoothed.y)
            lerpOutVec.x *= speedFactor
            lerpOutVec.y *= speedFactor
            val newVecPos = PointF(parallaxOffsetSmoothed.x, parallaxOffsetSmoothed.y)
            newVecPos.offset(lerpOutVec.x, lerpOutVec.y)
            parallaxOffsetSmoothed = newVecPos
            // VecUtil.clampDistance receives a tenth of parallaxMaxDistance, e.g. 0.5 becomes
            // 0.05; when maxDistance is 0, updateParallaxOffsets scales the offset instead.
            if (clampMovement) {
                VecUtil.clampDistance(parallaxOffsetSmoothed, parallaxMaxDistance * 0.1f)
            }

            // Starts from the base transform on each frame, so the parallax translation is
            // replaced rather than added to last frame's.
            mvpMatrix.copyInto(mvpMatrixPrlxCpy)
            if (alignmentMode == 2) {
                // Special case for free align, since we apply parallax differently
                val parallaxOffsetTranslated = PointF()
                parallaxOffsetTranslated.x = parallaxOffsetSmoothed.x
                parallaxOffsetTranslated.y = parallaxOffsetSmoothed.y
                // Rotate our normalized translation factor
                if (flipHorizontally) {
                    parallaxOffsetTranslated.x = -parallaxOffsetTranslated.x
                    rotatePoint(freeXForm, parallaxOffsetTranslated)
                    parallaxOffsetTranslated.x = -parallaxOffsetTranslated.x
                } else {
                    rotatePoint(freeXForm, parallaxOffsetTranslated)
                }
                // Apply the rotated offset to the projection
                Matrix.translateM(mvpMatrixPrlxCpy, 0, parallaxOffsetTranslated.x , (parallaxOffsetTranslated.y * surfaceHeight) / surfaceWidth, 0.0f)
            } else {
                Matrix.translateM(mvpMatrixPrlxCpy, 0, parallaxOffsetSmoothed.x , (parallaxOffsetSmoothed.y * surfaceHeight) / surfaceWidth, 0.0f)
            }
            if (clampMovement && alignmentMode != 2) {
                // Scale up so the edges stay hidden while moving
                Matrix.scaleM(mvpMatrixPrlxCpy, 0, 1.1f, 1.1f, 1.0f)
            }

            // Overrides the base matrix upload from this frame or earlier ones with the
            // parallax-shifted copy.
            GLES30.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrixPrlxCpy, 0)
        }


        // Mode 0 scales the quad to cover the surface, so only modes 1 and 2 clear the exposed
        // background, with alpha forced to 1.
        if (alignmentMode == 1 || alignmentMode == 2) {
            // Set clear color and override alpha
            val r: Int = (clearColor shr 16) and 0xFF
            val g: Int = (clearColor shr 8) and 0xFF
            val b: Int = clearColor and 0xFF

            GLES30.glClearColor(r / 255.0f, g / 255.0f, b / 255.0f, 1.0f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        }

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until drawing completes, so a following glReadPixels-based capture sees the
        // finished frame.
        GLES30.glFinish()

        // One-shot request served on the GL thread at the surface size; the callback is cleared
        // even when no bitmap comes back.
        if (bitmapCallback != null && surfaceWidth != 0 && surfaceHeight != 0){
            GLUtil.getBitmapFromGL(gl, surfaceWidth, surfaceHeight)?.let { bitmapCallback!!.invoke(it) }
            bitmapCallback = null
        }

        // Only wait for the next frame (at most 50ms) while parallax is inactive
        var waitSemaphoreMaxInterval = false
        synchronized(this) {
            if (parallaxOffset == null && isProducingFrames) {
                waitSemaphoreMaxInterval = true
            }
        }
        if (waitSemaphoreMaxInterval) {
            // Wait to be delivered with new frame
            frameSemaphore.tryAcquire(50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Marks the surface valid and finishes a deferred load on the GL thread; scaleVideo then uses
     * the new size if a wallpaper is loaded.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        this.surfaceWidth = width
        this.surfaceHeight = height
        synchronized(this) {
            this.isSurfaceValid = true

            // Attempt to finish load if wallpaper was scheduled to load before surface created
            if (pendingFile != null) { loadWallpaper(pendingFile!!) }
        }

        if (isLoaded){
            scaleVideo()
        }
    }

    private var vbo = 0

    /**
     * Builds the base program with its 1.00 fallback and queries handles before createTexture,
     * whose vertex array setup uses positionHandle and textureHandle; a pending load is finished
     * last.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        program = try {
            createProgram()
        } catch (_: Exception) {
            createProgram(VERTEX_SHADER_100, FRAGMENT_SHADER_100)
        }
        positionHandle = attr("aPosition", program)
        textureHandle = attr("aTextureCoord", program)
        mvpMatrixHandle = uniform("uMVPMatrix", program)
        stMatrixHandle = uniform("uSTMatrix", program)
        createTexture()
        GLES30.glUseProgram(program)
        synchronized(this) { this.isSurfaceValid = true // Attempt to finish load if wallpaper was scheduled to load before surface created
            if (pendingFile != null) { loadWallpaper(pendingFile!!) } }
    }

    /**
     * Creates the external texture, its SurfaceTexture, the vertex buffer and a vertex array that
     * stays bound, so later attribute setup in onDrawFrame is recorded into it. The minifying
     * filter stays NEAREST, while onDrawFrame overrides the magnifying filter per frame.
     */
    @Synchronized
    private fun createTexture() {
        //Disable face culling
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        //Disable depth test
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        val handles = intArrayOf(0)
        GLES30.glGenTextures(1, handles, 0)
        textureId = handles.first()

        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)

        GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)

        // Producers such as MediaPlayer and Canvas surfaces write into this SurfaceTexture, which
        // feeds textureId and calls onFrameAvailable.
        surfaceTexture = SurfaceTexture(textureId)
        surfaceTexture!!.setOnFrameAvailableListener(this)

        // Create vbo
        val vboHandle = IntArray(1)
        GLES30.glGenBuffers(1, vboHandle, 0)
        vbo = vboHandle[0]

        // Upload the vbo
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, VERTICES_DATA.size * FLOAT_SIZE_BYTES, vertices, GLES30.GL_STATIC_DRAW)

        // Create VAO
        val vaoNames = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoNames, 0)
        // Bind VAO
        GLES30.glBindVertexArray(vaoNames[0])

        GLES30.glEnableVertexAttribArray(positionHandle)
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, VERTICES_STRIDE_BYTES, VERTICES_POS_OFFSET)
        GLES30.glEnableVertexAttribArray(textureHandle)
        GLES30.glVertexAttribPointer(textureHandle, 2, GLES30.GL_FLOAT, false, VERTICES_STRIDE_BYTES, VERTICES_UV_OFFSET * FLOAT_SIZE_BYTES)

        // Unbind
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    /**
     * -1 means the name is not an active attribute, including when the compiler removed it as
     * unused; that throws through fail.
     */
    private fun attr(name: String, prog : Int) : Int {
        val handle = GLES30.glGetAttribLocation(prog, name)
        if (handle == -1){
            fail("Error Attribute: $name not found!")
        }
        return handle
    }
    /**
     * Same rule for uniforms: -1 throws, so each name looked up must be used by both shader
     * variants.
     */
    private fun uniform(name: String, prog : Int) : Int {
        val handle = GLES30.glGetUniformLocation(prog, name)
        if (handle == -1){
            fail("Error Uniform: $name not found!")
        }
        return handle
    }


    /**
     * With no valid surface, the file is only remembered and onSurfaceCreated or onSurfaceChanged
     * finishes the load. Otherwise the old drawable is torn down, a new one is picked and loaded,
     * properties are rebuilt and applied, and playback follows isPaused.
     */
    override fun loadWallpaper(file: String) {
        synchronized(this) {
            isProducingFrames = false
            if (!isSurfaceValid) {
                pendingFile = file
                return
            }
        }

        if (pendingReloadCheck){
            getActiveHandler()?.removeCallbacks(reloadWallpaper)
        }

        if (isLoaded) {
            wallpaperView!!.stop()
            wallpaperView!!.destroy()
        }

        pendingFile = null
        isLoaded = false
        currentFile = file

        // A null MIME becomes "", which falls to VideoDrawable. "image/gif" selects the GIF
        // drawable, another "image/..." type selects a still image, and "video/mp4" or an unknown
        // type selects video.
        val mime = context.contentResolver.getType(Uri.parse(file)) ?: ""
        val isGif = mime.lowercase(Locale.ROOT).startsWith("image/gif")
        wallpaperView = if (isGif) {
            WallpaperGifDrawable();
        } else if (mime.lowercase(Locale.ROOT).startsWith("image/")){
            WallpaperImageDrawable()
        } else {
            VideoDrawable();
        }
        wallpaperView!!.load(file)

        // Defaults are parsed again on each load; GIFs also get their own defaults merged in
        // before saved values are applied.
        wDefaultProperties = Util.getPropertiesFromJson(PropertyList.defaultVideoProperties)
        if (isGif) {
            Util.extendProperties(wDefaultProperties!!, Util.getPropertiesFromJson(PropertyList.defaultGIFProperties))
        }

        synchronized(this) {
            // Fresh Property instances are built from each default, then values read for this file
            // are laid over them before the whole set is applied.
            wProperties = HashMap()
            for (entry in wDefaultProperties!!.entries) {
                wProperties!![entry.key] = Property(entry.value)
            }
            val readPropertiesJson = Util.readWallpaperProperties(context, file)
            if (readPropertiesJson != null) {
                Util.updatePropertyValues(wProperties!!, Util.getPropertiesFromJson(
                    readPropertiesJson
                ))
            }
            // Called while holding the monitor; applyPropertiesInternal is @Synchronized on the
            // same object, which is allowed because Java monitors are reentrant.
            applyPropertiesInternal(wProperties!!)
        }

        if (isPaused) {
            wallpaperView!!.pause()
        } else {
            wallpaperView!!.play()
        }

        synchronized(this) {
            isLoaded = true
            isProducingFrames = true
        }
        // Posted rather than run inline, and loadCallback is read when the post runs, so a later
        // setLoadCallback or destroy wins.
        getActiveHandler()?.post { loadCallback?.run() }
        scaleVideo()
    }

    /**
     * Only keys present in the map change state, so the partial maps from applyWallpaperProperties
     * update just those settings. Each visual change sets a dirty flag that onDrawFrame reads on
     * its next latched frame.
     */
    @Synchronized
    private fun applyPropertiesInternal(properties : HashMap<String, Property>) {
        if (properties.containsKey("rate")) {
            rate = Util.anyToFloat(properties["rate"]!!.value) * 0.01f
        }

        if (properties.containsKey("schemecolor")) {
            clearColor = Util.normalizedVec3ToColor24(properties["schemecolor"]!!.value, "0 0 0")
        }

        var newAlignmentProp = false
        if (properties.containsKey("alignmentposition")) {
            // Percent to centred position: 50 gives 0, 0 gives -0.5 and 100 gives 0.5.
            alignmentPosition = Util.anyToFloat(properties["alignmentposition"]!!.value) * 0.01f - 0.5f
            newAlignmentProp = true
            transformsDirty = true
        }

        if (properties.containsKey("alignmentpositionlandscape")) {
            alignmentPositionLandscape = Util.anyToFloat(properties["alignmentpositionlandscape"]!!.value) * 0.01f - 0.5f
            newAlignmentProp = true
            transformsDirty = true
        }

        if (properties.containsKey("alignmentfreexform")) {
            // Parsed straight into the orientation arrays; freeXForm points at one of them, so the
            // active one updates in place.
            Util.anyToMatrix(properties["alignmentfreexform"]!!.value, freeXFormPortrait)
            transformsDirty = true
        }

        if (properties.containsKey("alignmentfreexformlandscape")) {
            Util.anyToMatrix(properties["alignmentfreexformlandscape"]!!.value, freeXFormLandscape)
            transformsDirty = true
        }

        if (properties.containsKey("alignment")) {
            alignmentMode = Util.anyToInt(properties["alignment"]!!.value)
            newAlignmentProp = true
            // The mode changes the whole layout, so scaleVideo runs here rather than waiting for
            // another trigger.
            scaleVideo()
        }

        if (properties.containsKey("alignmentfliph")) {
            flipHorizontally = Util.anyToBoolean(properties["alignmentfliph"]!!.value, false)
            transformsDirty = true
        }

        if (properties.containsKey("wec_e")) {
            wecEnabled = Util.anyToBoolean(properties["wec_e"]!!.value, false)
            shaderProgramDirty = true
            // The program switched to needs its matrices uploaded too.
            transformsDirty = true
        }

        if (properties.containsKey("wec_brs")) {
            // 50 is neutral: 50/50 = 1, then squared, so 100 gives 2 and then 4, and 25 gives 0.5
            // and then 0.25.
            wecBrightness = Util.anyToFloat(
                properties["wec_brs"]!!.value,
                50F
            ) / 50F
            wecBrightness = wecBrightness.toDouble().pow(2.0).toFloat()
            shaderProgramDirty = true
            transformsDirty = true
        }

        if (properties.containsKey("wec_con")) {
            // Square root curve: 100 gives 2 and then about 1.414, and 0 gives 0, which collapses
            // the image to flat grey in the shader.
            wecContrast = Util.anyToFloat(
                properties["wec_con"]!!.value,
                50F
            ) / 50F
            wecContrast = wecContrast.toDouble().pow(0.5).toFloat()
            shaderProgramDirty = true
            transformsDirty = true
        }

        if (properties.containsKey("wec_sa")) {
            // The same curve as contrast: 50 is neutral and 100 gives a saturation scale of about
            // 1.414.
            wecSaturation = Util.anyToFloat(
                properties["wec_sa"]!!.value,
                50F
            ) / 50F
            wecSaturation = wecSaturation.toDouble().pow(0.5).toFloat()
            shaderProgramDirty = true
            transformsDirty = true
        }

        if (properties.containsKey("wec_hue")) {
            // Centred on 50: 0 gives -0.5 and 100 gives 0.5, each half a hue turn.
            wecHueShift = Util.anyToFloat(
                properties["wec_hue"]!!.value,
                50F
            ) / 100F - 0.5f
            shaderProgramDirty = true
            transformsDirty = true
        }

        if (properties.containsKey("pixelartoptimization")) {
            // Falls back to true when the value can't be read, which selects NEAREST
            // magnification.
            pixelArtOptimization = Util.anyToBoolean(
                properties["pixelartoptimization"]!!.value,
                true
            )
            transformsDirty = true
        }

        // Runs after rate is updated above, so VideoDrawable reads the new speed from the outer
        // rate field.
        wallpaperView!!.applyProperties(properties)

        // Check if we need to requalify the parallax offset (Basically submit the new value)
        if (newAlignmentProp) {
            queueEvent {
                if (parallaxOffset != null){
                    parallaxOffset!!.x = lastSentRawParallax.x
                    parallaxOffset!!.y = lastSentRawParallax.y
                    updateParallaxOffsets()
                }
            }
        }
    }

    /**
     * Returns while there is no drawable, its width is 0, or the surface has no size. Example:
     * 1920x1080 on 1080x2400 gives movieAspect 1.778 and surfaceAspect 0.45. Mode 0 scales x by 1.778
     * and the viewport by 2.222, so the quad spans ±3.95 horizontally and is cropped. Mode 1 gives
     * y scale 0.5625 * 0.45, so it spans ±0.253 vertically and is letterboxed. Mode 2 fills like
     * mode 0 but leaves placement to freeXForm.
     */
    private fun scaleVideo(){
        val vw : Int
        val vh : Int
        synchronized(this) {
            // Returning inside the inline synchronized block leaves scaleVideo entirely while
            // there is no drawable.
            vw = wallpaperView?.width() ?: return
            vh = wallpaperView?.height() ?: return
        }
        if (vw == 0 || surfaceWidth == 0){
            return
        }
        val movieAspect: Float = vw.toFloat() / vh.toFloat()
        val surfaceAspect: Float = surfaceWidth.toFloat() / surfaceHeight.toFloat()

        val landscapeOrientation: Boolean = Util.isRotationLandscape(screenRotation)
        val alignment: Float = if (landscapeOrientation) {
            alignmentPositionLandscape
        } else {
            alignmentPosition
        }

        // Overflow of the scaled image past the surface, relative to image height. For 1920x1080
        // on 1080x2400: (1920 - 1080 * 0.45) / 1080 ≈ 1.328. At alignment 0.5 the shift is 1.328,
        // so the left edge lands at (-1.778 + 1.328) * 2.222 = -1.0, flush with the screen.
        val hwdiff: Float = (vw.toFloat() - surfaceWidth * (vh.toFloat() / surfaceHeight)) / vh.toFloat()
        // The vertical counterpart of hwdiff, used when the image is taller than the surface (mode
        // 0) or wider (mode 1 letterbox shift).
        val wwdiff: Float = (vh.toFloat() - surfaceHeight * (vw.toFloat() / surfaceWidth)) / vw.toFloat()

        when (alignmentMode) {
            0 -> {
                if (movieAspect >= surfaceAspect){
                    wallpaperTranslation.x = alignment * 2.0f * hwdiff
                    wallpaperTranslation.y = 0.0f
                    wallpaperScale.x = movieAspect
                    wallpaperScale.y = 1f

                    viewportScale.x = 1.0f / surfaceAspect
                    viewportScale.y = 1.0f
                }else{
                    wallpaperTranslation.x = 0.0f
                    wallpaperTranslation.y = alignment * 2.0f * wwdiff
                    wallpaperScale.x = 1.0f
                    wallpaperScale.y = 1.0f / movieAspect

                    viewportScale.x = 1.0f
                    viewportScale.y = surfaceAspect
                }

            }
            1 -> {
                // Fit mode swaps the two mode-0 branches, so the image sits inside the surface and
                // alignment slides it along the letterbox axis.
                if (movieAspect >= surfaceAspect){
                    wallpaperScale.x = 1.0f
                    wallpaperScale.y = 1.0f / movieAspect
                    viewportScale.x = 1.0f
                    viewportScale.y = surfaceAspect
                    wallpaperTranslation.y = alignment * 2.0f * wwdiff
                    wallpaperTranslation.x = 0.0f
                }else{
                    wallpaperScale.y = 1.0f
                    wallpaperScale.x = movieAspect
                    viewportScale.y = 1.0f
                    viewportScale.x = 1.0f / surfaceAspect
                    wallpaperTranslation.x = alignment * 2.0f * hwdiff
                    wallpaperTranslation.y = 0.0f
                }
            }
            2 -> {
                // Same scale as mode 0 with no translation; placement comes from freeXForm in
                // onDrawFrame.
                if (movieAspect >= surfaceAspect){
                    wallpaperTranslation.x = 0.0f
                    wallpaperTranslation.y = 0.0f
                    wallpaperScale.x = movieAspect
                    wallpaperScale.y = 1f
                    viewportScale.x = 1.0f / surfaceAspect
                    viewportScale.y = 1.0f
                }else{
                    wallpaperTranslation.x = 0.0f
                    wallpaperTranslation.y = 0.0f
                    wallpaperScale.x = 1.0f
                    wallpaperScale.y = 1.0f / movieAspect
                    viewportScale.y = surfaceAspect
                    viewportScale.x = 1.0f
                }
            }
        }
        // Still images redraw into their surface here, which produces the frame onDrawFrame needs
        // before it applies transformsDirty; videos pick it up on the next decoded frame.
        synchronized(this) {
            transformsDirty = true
            if (surfaceTexture != null) {
                wallpaperView!!.invalidate()
            }
        }
    }

    /**
     * Invalid JSON becomes an empty map. Changes are applied only once loaded, but they are merged
     * into wProperties whenever it exists.
     */
    override fun applyWallpaperProperties(properties: String) {
        var newProperties : HashMap<String, Property>

        try {
            newProperties = Gson().fromJson(properties, Util.tPropertyHashMap)
        } catch (e: Exception) {
            newProperties = HashMap()
        }

        if (isLoaded) {
            applyPropertiesInternal(newProperties)
        }

        synchronized(this) {
            if (this.wProperties != null) {
                Util.updatePropertyValues(this.wProperties!!, newProperties)
            }
        }
    }

    /**
     * Returns the live working map, not a snapshot; before the first load it is null, and the !!
     * throws.
     */
    @Synchronized
    override fun getWallpaperProperties(): HashMap<String, Property> {
        return wProperties!!
    }

    override fun getDefaultWallpaperProperties(): HashMap<String, Property> {
        return wDefaultProperties!!
    }

    /**
     * Modes 1 and 2 allow alignment. Mode 0 allows it only when the aspect lies at or beyond one
     * of the two VecUtil ratio limits.
     */
    override fun isAlignmentAvailable(): Boolean {
        val aspect : Float = wallpaperView!!.width().toFloat() / wallpaperView!!.height().toFloat()
        return aspect <= VecUtil.MIN_ALIGNMENT_RATIO || aspect >= VecUtil.MAX_ALIGNMENT_RATIO || alignmentMode != 0
    }

    /**
     * Consumed by the next onDrawFrame, so it is invoked on the GL thread.
     */
    override fun requestBitmap(callback: (Bitmap) -> Unit) {
        this.bitmapCallback = callback
    }

    /**
     * Parallax coefficients rotate the incoming offset with the screen. For example, ROTATION_90
     * gives x' = -y and y' = x, so (1, 0) becomes (0, 1).
     */
    override fun setScreenRotation(rotation: Int) {
        if (screenRotation == rotation) { return; }

        synchronized(this@VideoWallpaperView) {
            screenRotation = rotation

            when (rotation) {
                Surface.ROTATION_90 -> {
                    parallaxMatrix[0] = 0f
                    parallaxMatrix[1] = 0f
                    parallaxMatrix[2] = 1f
                    parallaxMatrix[3] = -1f
                }
                Surface.ROTATION_180 -> {
                    parallaxMatrix[0] = -1f
                    parallaxMatrix[1] = -1f
                    parallaxMatrix[2] = 0f
                    parallaxMatrix[3] = 0f
                }
                Surface.ROTATION_270 -> {
                    parallaxMatrix[0] = 0f
                    parallaxMatrix[1] = 0f
                    parallaxMatrix[2] = -1f
                    parallaxMatrix[3] = 1f
                }
                Surface.ROTATION_0 -> {
                    parallaxMatrix[0] = 1f
                    parallaxMatrix[1] = 1f
                    parallaxMatrix[2] = 0f
                    parallaxMatrix[3] = 0f
                }
            }
        }

        // Update free align properties
        queueEvent {
            synchronized(this@VideoWallpaperView) {
                freeXForm = if (Util.isRotationLandscape(screenRotation)) {
                    freeXFormLandscape
                } else {
                    freeXFormPortrait
                }

                transformsDirty = true
            }

            if (isLoaded) {
                scaleVideo()
            }
            if (wallpaperView != null){
                wallpaperView!!.invalidate()
            }
        }

        // Wakes a GL thread waiting on frameSemaphore so the queued rotation work runs without
        // waiting out the 50 ms timeout.
        frameSemaphore.release()
    }

    /**
     * The GL wait is released before GLSurfaceView.onPause, so the GL thread is not left sleeping
     * on the semaphore; the EGL context is kept because preserveEGLContextOnPause is set.
     */
    override fun onPauseWallpaper() {
        synchronized(this) {
            isProducingFrames = false
            if (isLoaded) {
                wallpaperView!!.pause()
            }
            isPaused = true
        }
        frameSemaphore.release()
        onPause()
    }

    /**
     * GLSurfaceView.onResume runs first so the GL thread is live, and frame waiting resumes only
     * when a wallpaper is loaded.
     */
    override fun onResumeWallpaper() {
        onResume()
        synchronized(this) {
            isPaused = false
            if (isLoaded) {
                wallpaperView!!.play()
            }
            isProducingFrames = isLoaded
        }
        frameSemaphore.release()
    }

    override fun cancelLoadingWallpaper() {
    }

    /**
     * Marking the surface invalid makes the next loadWallpaper defer until the surface callbacks
     * run again, and any deferred file is dropped.
     */
    override fun onStopWallpaper() {
        synchronized(this) {
            isProducingFrames = false
        }
        frameSemaphore.release()
        if (isLoaded) {
            wallpaperView!!.stop()
        }
        isSurfaceValid = false
        pendingFile = null
    }

    /**
     * Teardown order: stop frame waits, free the drawable, detach the view (which stops the GL
     * thread), unhook and release the SurfaceTexture, and remove the holder callback.
     */
    override fun onDestroyWallpaper() {
        loadCallback = null
        synchronized(this) {
            isProducingFrames = false
        }
        frameSemaphore.release()
        if (isLoaded) {
            wallpaperView!!.destroy()
        }
        onDetachedFromWindow()
        if (surfaceTexture != null) {
            surfaceTexture!!.setOnFrameAvailableListener(null)
        }
        if (surfaceTexture != null) {
            surfaceTexture!!.release()
        }
        surfaceTexture = null
        holder.removeCallback(this)
    }

    override fun setGeneralSettings(general : GeneralSettingsInfo) {
        // Irrelevant
    }

    override fun setLoadCallback(runnable: Runnable) {
        loadCallback = runnable
    }

    override fun isSupportingAudioProcessing(): Boolean {
        return false
    }

    override fun sendAudioData(fft64 : FloatArray) {
        // Irrelevant
    }

    /**
     * Offset after rotation but before alignment factors, kept so the factors can be recomputed
     * from scratch.
     */
    private var lastSentRawParallax: PointF = PointF()

    /**
     * Only runs when maxDistance is 0, in modes 0 and 2, once loaded. It scales the offset by the
     * share of overflow reachable from the alignment. For 1920x1080 on 1080x2400 with alignment 0:
     * wext ≈ 4266.7, so factorX = (4266.7 - 1080) * 0.5 / 4266.7 ≈ 0.373, while factorY stays 0.2.
     */
    private fun updateParallaxOffsets(){
        if (parallaxMaxDistance == 0f && surfaceWidth > 0 && (alignmentMode == 0 || alignmentMode == 2) && isLoaded) {
            val imageWidth = wallpaperView!!.width().toFloat()
            val imageHeight = wallpaperView!!.height().toFloat()
            val movieAspect = imageWidth / imageHeight
            val surfaceAspect = surfaceWidth.toFloat() / surfaceHeight.toFloat()
            val landscapeMode = Util.isRotationLandscape(screenRotation)

            val position = (if (alignmentMode == 0) { if (landscapeMode) { alignmentPositionLandscape } else { alignmentPosition } } else { 0f }) + 0.5f // 0 -> 1
            // Fold the position so it measures the distance to the nearest edge (0 to 0.5)
            val align = if (position > 0.5f) { 1f - position } else { position }

            var parallaxFactorX = 0.2f
            var parallaxFactorY = 0.2f

            if (movieAspect > surfaceAspect){
                val wext = imageWidth * (surfaceHeight / imageHeight)
                parallaxFactorX = (wext - surfaceWidth) * align / wext
            }else if (movieAspect < surfaceAspect){
                val hext = imageHeight * (surfaceWidth / imageWidth)
                parallaxFactorY = (hext - surfaceHeight) * align / hext
            }

            // Flip factor if needed
            if (landscapeMode) {
                // We need to flip the parallax coefficient in this scenario
                val tmp = parallaxFactorX
                parallaxFactorX = parallaxFactorY
                parallaxFactorY = tmp
            }

            // Multiplies in place, which is why every caller resets parallaxOffset from
            // lastSentRawParallax first.
            parallaxOffset!!.x *= parallaxFactorX
            parallaxOffset!!.y *= parallaxFactorY
        }
    }

    /**
     * Runs on the GL thread. Smoothing restarts from zero when parallax comes back after being
     * off, the speed is halved, and the offset is rotated by parallaxMatrix, stored raw and then
     * scaled by the alignment factors.
     */
    override fun sendNormalizedParallaxOffset(offset: PointF?, maxDistance: Float, speedFactor: Float) {
        queueEvent {
            if (parallaxOffset == null){
                parallaxOffsetSmoothed = PointF(0f, 0f)
            }
            parallaxMaxDistance = maxDistance
            parallaxSpeedFactor = speedFactor * 0.5f
            // We accept given offset
            parallaxOffset = if (offset != null) {
                PointF(offset.x * parallaxMatrix[0] + offset.y * parallaxMatrix[3], offset.y * parallaxMatrix[1] + offset.x * parallaxMatrix[2])
            } else {
                null
            }
            if (parallaxOffset != null){
                lastSentRawParallax.x = parallaxOffset!!.x
                lastSentRawParallax.y = parallaxOffset!!.y
                updateParallaxOffsets()
            }
        }
    }

    override fun sendForceInput(force2D: PointF) {
        // Irrelevant
    }

    override fun sendGravityInput(gravityX: Float, gravityY: Float, gravityZ: Float) {
        // Irrelevant
    }

    override fun sendTouchInput(x: Float, y: Float, down: Boolean) {
        // Irrelevant
    }

    /**
     * Requests an ES 3 context with RGB888, no alpha, 16-bit depth and no stencil, and keeps it
     * across pauses. setRenderer comes last because GLSurfaceView requires these settings before
     * the renderer starts its thread.
     */
    init {
        setEGLContextClientVersion(3)
        setEGLConfigChooser(8, 8, 8, 0, 16, 0)
        preserveEGLContextOnPause = true
        setOnTouchListener(touchListener)
        setRenderer(this)
    }

    /**
     * Frame producers that write into surfaceTexture; width and height drive scaleVideo and the
     * alignment math, and invalidate forces a frame where possible.
     */
    abstract inner class WallpaperDrawable {
        abstract fun load(file: String)
        abstract fun play()
        abstract fun pause()
        abstract fun stop()
        abstract fun width() : Int
        abstract fun height() : Int
        abstract fun invalidate()
        abstract fun destroy()
        abstract fun applyProperties(properties : HashMap<String, Property>)
    }

    /**
     * Looping, muted MediaPlayer whose output Surface wraps surfaceTexture, so each decoded frame
     * triggers onFrameAvailable.
     */
    inner class VideoDrawable : WallpaperDrawable() {
        private var surface : Surface? = null
        private var video : MediaPlayer = MediaPlayer()
        private var videoWasPrepared : Boolean = false

        override fun load(file: String) {
            video.setLooping(true)
            video.setVolume(0f, 0f)
            // Local files open by URI. Otherwise lib supplies the file's range inside a file under
            // filesDir; with no range the load stops before any Surface or prepare. Source errors
            // are printed or swallowed, and prepare then fails, leaving videoWasPrepared false.
            if (isLocalPlayer) {
                try {
                    video.setDataSource(context, Uri.parse(file))
                } catch (ex: Throwable) {
                    println(ex)
                }
            } else {
                val videoReaderRange: VirtualFileRange = (lib.getWallpaperFileVirtualOffset(file)) ?: return
                try {
                    video.setDataSource(
                        Util.getMPKGVideoReader(RandomAccessFile(context.filesDir.toString() + "/" + file, "r"), videoReaderRange)
                    )
                } catch (_: Exception) {

                }
            }

            // A previous Surface is released before the new one is created over the same
            // SurfaceTexture.
            if (surface != null) {
                surface!!.release()
            }

            surface = Surface(surfaceTexture)
            video.setSurface(surface)

            try {
                // A synchronous prepare that blocks the calling thread until the source is ready
                // or the call throws.
                video.prepare()
                videoWasPrepared = true
            } catch (e: Throwable) {
                println(e)
            }
        }

        override fun applyProperties(properties: HashMap<String, Property>) {
            // Speed is set only after a successful prepare, and is kept at 0.01 or more because a
            // speed of 0 would stall playback.
            if (properties.containsKey("rate")) {
                try {
                    if (videoWasPrepared) {
                        val pparams = video.playbackParams
                        pparams.speed = max(0.01f, rate)
                        video.playbackParams = pparams
                    }
                } catch (_: Exception) {

                }
            }
        }

        override fun pause() {
            if (video.isPlaying) {
                video.pause()
            }

            // Pausing cancels the watchdog, so a paused video is never reloaded for lacking
            // frames.
            pendingReloadCheck = false
            getActiveHandler()?.removeCallbacks(reloadWallpaper)
        }

        override fun play() {
            if (!video.isPlaying) {
                video.start()
            }

            // Arms the 5000 ms watchdog; the first latched frame in onDrawFrame cancels it.
            pendingReloadCheck = true
            getActiveHandler()?.removeCallbacks(reloadWallpaper)
            getActiveHandler()?.postDelayed(reloadWallpaper, 5000)
        }

        override fun stop() {
            // reset returns the player to its idle state, so a later play needs a new load.
            video.stop()
            video.reset()
            videoWasPrepared = false

            pendingReloadCheck = false
            getActiveHandler()?.removeCallbacks(reloadWallpaper)
        }

        override fun width(): Int {
            // 0 until the size is known, which makes scaleVideo return early.
            return video.videoWidth
        }

        override fun height(): Int {
            return video.videoHeight
        }

        override fun invalidate() {
            // No action needed for videos
        }

        override fun destroy() {
            video.release()
            if (surface != null) {
                surface!!.release()
            }
            surface = null
        }
    }

    /**
     * Decodes through ImageDecoder and redraws into a Canvas surface on each Drawable
     * invalidation, with animation frames scheduled on the active handler.
     */
    inner class WallpaperGifDrawable : WallpaperDrawable() {
        internal val rect = Rect()
        internal lateinit var surface : Surface
        internal lateinit var drawable : Drawable
        private lateinit var callback : Drawable.Callback
        private var animatedDrawable : AnimatedImageDrawable? = null
        internal var destroyed : Boolean = false

        override fun load(file: String) {
            val src = ImageDecoder.createSource(context.contentResolver, Uri.parse(file))
            animatedDrawable = null
            drawable = ImageDecoder.decodeDrawable(src)
            callback = object : Drawable.Callback {
                override fun invalidateDrawable(who: Drawable) {
                    if (destroyed) {
                        return
                    }
                    // Redraw the current frame into the surface
                    val canvas = surface.lockCanvas(rect)
                    drawable.draw(canvas)
                    surface.unlockCanvasAndPost(canvas)
                    // Canvas posts may not reach the renderer by themselves, so the frame is
                    // flagged directly.
                    onFrameAvailable(surfaceTexture)
                }

                // Drawable schedule times use the uptimeMillis clock, which is the clock
                // postAtTime expects.
                override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
                    getActiveHandler()?.postAtTime(what, `when`)
                }

                override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                    getActiveHandler()?.removeCallbacks(what)
                }
            }
            drawable.callback = callback
            // The buffer is sized to the drawable before the Surface exists, so the Canvas matches
            // the image size.
            surfaceTexture!!.setDefaultBufferSize(drawable.minimumWidth, drawable.minimumHeight)
            surface = Surface(surfaceTexture)
            val canvas = surface.lockCanvas(rect)
            drawable.draw(canvas)
            surface.unlockCanvasAndPost(canvas)
            // Only animated results loop forever and start; a single-frame GIF stays as drawn
            // above.
            if (drawable is AnimatedImageDrawable){
                animatedDrawable = drawable as AnimatedImageDrawable
                animatedDrawable!!.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                animatedDrawable!!.start()
            }

            onFrameAvailable(surfaceTexture)
        }

        override fun applyProperties(properties: HashMap<String, Property>) {}

        override fun pause() {
            animatedDrawable?.stop()
        }

        /**
         * Restarts the animation and forces a redraw so a frame is available at once after resume.
         */
        override fun play() {
            // Animated drawable?
            if (animatedDrawable != null) {
                animatedDrawable!!.start()

                onFrameAvailable(surfaceTexture)
                callback.invalidateDrawable(drawable)
            }
        }

        override fun stop() {

        }

        override fun width(): Int {
            return drawable.minimumWidth
        }

        override fun height(): Int {
            return drawable.minimumHeight
        }

        override fun invalidate() {
            animatedDrawable?.invalidateSelf()
        }

        /**
         * The flag makes the callback skip drawing into the Surface released next.
         */
        override fun destroy() {
            destroyed = true
            surface.release()
        }
    }

    /**
     * Decodes one Bitmap and draws it into a Canvas surface whenever invalidate runs.
     */
    inner class WallpaperImageDrawable : WallpaperDrawable() {
        private val rect = Rect()
        var bitmap : Bitmap? = null
        private var surface : Surface? = null
        var destroyed : Boolean = false

        override fun load(file: String) {
            // Any decode failure leaves bitmap null; width and height then report 1, and
            // invalidate draws nothing.
            var stream : InputStream? = null
            try {
                stream = context.contentResolver.openInputStream(Uri.parse(file))
                bitmap = BitmapFactory.decodeStream(stream)
            } catch (_: Throwable){

            }
            stream?.close()
            if (bitmap != null) {
                surfaceTexture!!.setDefaultBufferSize(bitmap!!.width, bitmap!!.height)
                surface = Surface(surfaceTexture)
                // The lock rectangle covers the whole bitmap, so each redraw replaces the full
                // image.
                rect.right = bitmap!!.width
                rect.bottom = bitmap!!.height
            }
            invalidate()
        }

        override fun applyProperties(properties: HashMap<String, Property>) {}

        override fun pause() {}

        override fun play() {}

        override fun stop() {}

        override fun width(): Int {
            return bitmap?.width ?: 1
        }

        override fun height(): Int {
            return bitmap?.height ?: 1
        }

        /**
         * Redraws the bitmap and flags a frame; this is how transform changes reach the screen for
         * still images, which never produce frames otherwise.
         */
        override fun invalidate() {
            if (destroyed || bitmap == null){
                return
            }
            val canvas = surface?.lockCanvas(rect)
            canvas?.drawBitmap(bitmap!!, 0f, 0f, null)
            surface?.unlockCanvasAndPost(canvas)
            onFrameAvailable(surfaceTexture)
        }

        override fun destroy() {
            destroyed = true
            if (surface != null) {
                surface!!.release()
            }
            surface = null
        }
    }
}
