/*
 * Turns touch gestures into in-place edits of a 4x4 column-major transform array that the caller
 * supplies through configure. One-finger scrolls move the transform. Two-finger pinches scale,
 * rotate and move it about the pinch focus, with the scale clamped. getAdjustmentScale converts
 * pixel deltas into transform units, based on mode and on the wallpaper and surface sizes.
 * onTouchEvent feeds each event to the pan detector, the rotation tracker and the scale detector
 * in that order, and scaleActive blocks panning while a pinch is in progress.
 */
package io.wallpaperengine.weutil

import android.content.Context
import android.graphics.PointF
import android.opengl.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sqrt

class FreeAlignTouchHandler(context: Context, val mode: String) {
    /**
     * True from onScaleBegin until onScaleEnd; while it is set, onScroll ignores movement, so a
     * pinch does not also pan.
     */
    private var scaleActive = false
    /**
     * In android.opengl.Matrix column-major layout, indices 0,1 and 4,5 hold the X and Y axis
     * columns and 12,13 hold the translation. configure replaces this with the caller's own array,
     * so every edit here is visible to the caller.
     */
    private var freeXForm = FloatArray(16)
    private var wallpaperWidth = 1920f
    private var wallpaperHeight = 1080f
    private var surfaceWidth = 1920f
    private var surfaceHeight = 1080f
    private var viewportScaleX = 1f
    private var viewportScaleY = 1f

    private val mGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (!scaleActive) {
                val xForm = freeXForm

                val scale = getAdjustmentScale()

                var posDelta = PointF()
                // distanceX is the previous position minus the current one, so it is negated. Y is
                // left as is because screen Y grows downward while the transform's Y grows upward.
                posDelta.x = -distanceX / scale.x
                posDelta.y = distanceY / scale.y

                // Lengths of the X and Y axis columns, which are the per-axis scales; dividing by
                // them leaves unit direction values.
                var matS0 = sqrt(xForm[0] * xForm[0] + xForm[1] * xForm[1])
                var matS1 = sqrt(xForm[4] * xForm[4] + xForm[5] * xForm[5])

                // translateM moves along the transform's own axes, so the offset is first rotated
                // back by the transform's rotation, assuming equal axis scales. The net result is
                // a move along screen axes, and the matS factor in getAdjustmentScale cancels the
                // transform's scale.
                Matrix.translateM(
                    freeXForm, 0,
                    posDelta.x * xForm[0] / matS0 + posDelta.y * -xForm[4] / matS1,
                    posDelta.x * -xForm[1] / matS0 + posDelta.y * xForm[5] / matS1,
                    0f
                )
            }
            return true
        }
    }

    private val panDetector: GestureDetector = GestureDetector(context, mGestureListener)

    private val mScaleGestureListener =
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Baselines from the previous onScale or onScaleBegin call, used to compute
            // per-callback deltas.
            private var lastSpanX = 0f
            private var lastSpanY = 0f
            private var lastFocusX = 0f
            private var lastFocusY = 0f
            private var lastSize = 1.0f

            private var currentRotation = 0f
            private var lastRotation = 0f

            // Stores the angle of the line through the first two pointers in radians, within
            // (-π/2, π/2). With fewer than two pointers, the previous angle is kept.
            fun handleRotation(event: MotionEvent) {
                if (event.pointerCount >= 2) {
                    val deltaX = event.getX(0) - event.getX(1)
                    currentRotation = atan((event.getY(0) - event.getY(1)) / deltaX)
                }
            }

            // Snapshots the baselines, so the first onScale call sees deltas near zero and a
            // rotation of zero.
            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                lastSpanX = d.currentSpanX
                lastSpanY = d.currentSpanY
                lastFocusX = d.focusX
                lastFocusY = d.focusY
                lastSize = sqrt(lastSpanX * lastSpanX + lastSpanY * lastSpanY)
                lastRotation = currentRotation
                scaleActive = true
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                super.onScaleEnd(detector)
                scaleActive = false
            }

            override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
                val crntSpanX = scaleGestureDetector.currentSpanX
                val crntSpanY = scaleGestureDetector.currentSpanY
                val crntSize = sqrt(crntSpanX * crntSpanX + crntSpanY * crntSpanY)
                val crntFocusX = scaleGestureDetector.focusX
                val crntFocusY = scaleGestureDetector.focusY

                // Ratio of diagonal span lengths; for example, a span growing from 100 to 150
                // pixels gives 1.5.
                var focusScale = crntSize / lastSize

                val focusDelta = PointF()
                focusDelta.x = crntFocusX - lastFocusX
                focusDelta.y = crntFocusY - lastFocusY

                val xForm = freeXForm

                val scale = getAdjustmentScale()

                val posDelta = PointF()
                posDelta.x = focusDelta.x / scale.x
                posDelta.y = focusDelta.y / -scale.y

                var matS0 = sqrt(xForm[0] * xForm[0] + xForm[1] * xForm[1])
                var matS1 = sqrt(xForm[4] * xForm[4] + xForm[5] * xForm[5])

                val newScale = matS0 * focusScale
                // Clamps the resulting X-axis scale to the range 0.05 to 5. For example, matS0=4
                // with focusScale 1.5 would give 6, so focusScale becomes 1.25 and the result is
                // 5.
                if (newScale > 5f) {
                    focusScale = 5f / matS0
                } else if (newScale < 0.05f) {
                    focusScale = 0.05f / matS0
                }

                // Same screen-aligned move as in onScroll, so the content follows the drift of the
                // focus point.
                Matrix.translateM(
                    xForm, 0,
                    posDelta.x * xForm[0] / matS0 + posDelta.y * -xForm[4] / matS1,
                    posDelta.x * -xForm[1] / matS0 + posDelta.y * xForm[5] / matS1,
                    0f
                )

                val focus = PointF()
                focus.x = crntFocusX
                focus.y = crntFocusY

                // Test where position would be in final wallpaper
                val focusWorld = PointF()
                // Maps the focus pixel into wallpaper pixels: it is centered, given an upward Y,
                // then scaled by the fitted size. For example, a 1920x1080 wallpaper on a
                // 1080x1920 surface is fitted by height, so a focus at x=1080 gives 960 +
                // 0.5·1080·(1080/1920) = 1263.75.
                if (isScene()) {
                    val ratioWP = wallpaperWidth / wallpaperHeight
                    val ratioSF = surfaceWidth / surfaceHeight
                    focus.x = focus.x / surfaceWidth - 0.5f
                    focus.y = 0.5f - focus.y / surfaceHeight
                    focusWorld.x = wallpaperWidth * 0.5f
                    focusWorld.y = wallpaperHeight * 0.5f
                    if (ratioWP >= ratioSF) {
                        focusWorld.x += focus.x * surfaceWidth *
                                (wallpaperHeight / surfaceHeight)
                        focusWorld.y += focus.y * wallpaperHeight
                    } else {
                        focusWorld.x += focus.x * wallpaperWidth
                        focusWorld.y += focus.y * surfaceHeight *
                                (wallpaperWidth / surfaceWidth)
                    }
                } else {
                    // Maps the focus into the range -1 to 1 with upward Y; x=0 gives -1 and
                    // x=surfaceWidth gives 1.
                    focusWorld.x = focus.x / surfaceWidth * 2f - 1f
                    focusWorld.y = 1f - focus.y / (surfaceHeight * 0.5f)
                }

                // The inverse of the viewport scale is applied to the focus point; for example,
                // viewportScaleX=2 halves focusWorld.x.
                val aspectCompensationMatrix = FloatArray(16)
                Matrix.setIdentityM(aspectCompensationMatrix, 0)
                Matrix.scaleM(
                    aspectCompensationMatrix,
                    0,
                    viewportScaleX,
                    viewportScaleY,
                    1f
                )
                Matrix.invertM(aspectCompensationMatrix, 0, aspectCompensationMatrix.clone(), 0)

                // Test where position would be in final wallpaper
                val focusMat = FloatArray(16)
                Matrix.setIdentityM(focusMat, 0)
                setMatrixTranslation(focusMat, focusWorld)
                Matrix.multiplyMM(focusMat, 0, aspectCompensationMatrix, 0, focusMat.clone(), 0)
                getMatrixTranslation(focusMat, focusWorld)

                val startPos = PointF()
                startPos.x = freeXForm[12]
                startPos.y = freeXForm[13]

                // Vector from the focus point to the transform's current translation; it is
                // rotated and scaled below so the focus stays fixed.
                val focusToOrigin = PointF()
                focusToOrigin.x = startPos.x - focusWorld.x
                focusToOrigin.y = startPos.y - focusWorld.y

                val mixMatrix = FloatArray(16)
                Matrix.setIdentityM(mixMatrix, 0)

                var rotDelta = currentRotation - lastRotation
                // A jump near ±π, as when atan wraps at the vertical, becomes a jump near 0 or 2π,
                // and both of these are a near-zero net turn.
                if (abs(rotDelta) > PI.toFloat() / 2f) {
                    rotDelta += PI.toFloat()
                }

                // Half the angle in degrees; the matrix is rotated by it twice below
                val convertedRotation = rotDelta * (90f / PI.toFloat()) * -1f
                Matrix.rotateM(mixMatrix, 0, convertedRotation, 0f, 0f, 1f)

                lastRotation = currentRotation

                setMatrixTranslation(focusMat, focusToOrigin)
                Matrix.rotateM(mixMatrix, 0, convertedRotation, 0f, 0f, 1f)
                // mixMatrix now holds the full rotation, and applying it rotates the
                // focus-to-origin vector.
                Matrix.multiplyMM(focusMat, 0, mixMatrix, 0, focusMat.clone(), 0)
                getMatrixTranslation(focusMat, focusToOrigin)

                Matrix.multiplyMM(freeXForm, 0, mixMatrix, 0, freeXForm.clone(), 0)
                Matrix.scaleM(freeXForm, 0, focusScale, focusScale, 1f)
                // The translation is set to the focus plus the rotated vector scaled by
                // focusScale. This overwrites the translation that the rotation at 202 produced.
                freeXForm[12] = focusWorld.x + focusToOrigin.x * focusScale
                freeXForm[13] = focusWorld.y + focusToOrigin.y * focusScale

                // Baselines for the next onScale call.
                lastSpanX = crntSpanX
                lastSpanY = crntSpanY
                lastFocusX = crntFocusX
                lastFocusY = crntFocusY
                lastSize = crntSize
                return true
            }
        }

    private val scaleDetector = ScaleGestureDetector(context, mScaleGestureListener)

    /**
     * Until this is called, a private identity-less zero array and the default 1920x1080 sizes are
     * used. xForm is kept by reference, not copied.
     */
    fun configure(
        xForm: FloatArray,
        wallpaperWidth: Float,
        wallpaperHeight: Float,
        surfaceWidth: Float,
        surfaceHeight: Float,
        viewportScaleX: Float,
        viewportScaleY: Float
    ) {
        freeXForm = xForm
        this.wallpaperWidth = wallpaperWidth
        this.wallpaperHeight = wallpaperHeight
        this.surfaceWidth = surfaceWidth
        this.surfaceHeight = surfaceHeight
        this.viewportScaleX = viewportScaleX
        this.viewportScaleY = viewportScaleY
    }

    /**
     * handleRotation runs before the scale detector so that onScaleBegin and onScale read this
     * event's angle.
     */
    fun onTouchEvent(event: MotionEvent) {
        panDetector.onTouchEvent(event)
        mScaleGestureListener.handleRotation(event)
        scaleDetector.onTouchEvent(event)
    }

    private fun isScene(): Boolean {
        // Exact, case-sensitive comparison with "scene".
        return mode == "scene"
    }

    /**
     * Pixels per transform unit. In the non-scene case it is half the fitted surface edge; for
     * example, a 1080x1920 surface showing a wider wallpaper gives 960 on both axes. The result is
     * then multiplied by the length of the transform's first column, which includes z.
     */
    private fun getAdjustmentScale(): PointF {
        val scale = PointF()
        if (isScene()) {
            // A scene is fitted by height when it is at least as wide in aspect as the surface,
            // and by width when it is narrower.
            val fitScale = if (wallpaperWidth / wallpaperHeight >= surfaceWidth / surfaceHeight)
                surfaceHeight / wallpaperHeight else surfaceWidth / wallpaperWidth
            scale.x = fitScale
            scale.y = fitScale
        } else {
            if (wallpaperWidth / wallpaperHeight >= surfaceWidth / surfaceHeight) {
                scale.x = surfaceWidth * 0.5f * (surfaceHeight / surfaceWidth)
                scale.y = surfaceHeight * 0.5f
            } else {
                scale.x = surfaceWidth * 0.5f
                scale.y = surfaceHeight * 0.5f * (surfaceWidth / surfaceHeight)
            }
        }
        val matS =
            sqrt(freeXForm[0] * freeXForm[0] + freeXForm[1] * freeXForm[1] + freeXForm[2] * freeXForm[2])
        scale.x *= matS
        scale.y *= matS

        return scale
    }

    private fun setMatrixTranslation(m: FloatArray, target: PointF) {
        m[12] = target.x
        m[13] = target.y
    }

    private fun getMatrixTranslation(m: FloatArray, target: PointF) {
        target.x = m[12]
        target.y = m[13]
    }
}
