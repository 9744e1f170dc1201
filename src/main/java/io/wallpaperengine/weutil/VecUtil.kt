/*
 * Holds shared alignment and parallax constants plus an in-place clamp for PointF offsets;
 * clampDistance changes the given point instead of returning a new one.
 */
package io.wallpaperengine.weutil

import android.graphics.PointF

class VecUtil {
    companion object {
        const val MAX_ALIGNMENT_RATIO = 0.6f
        const val MIN_ALIGNMENT_RATIO = 0.4090909f

        const val PARALLAX_MAX_DIST_SCROLL = 1.0f
        const val PARALLAX_MAX_DIST = PARALLAX_MAX_DIST_SCROLL * 0.5f

        // Scales the point down so that its length does not exceed maxDistance
        fun clampDistance(point: PointF, maxDistance: Float) {
            val dist: Float = point.length()
            if (dist > maxDistance) {
                // Normalizes to unit length, then rescales: (3, 4) with maxDistance 1 has length 5
                // and becomes (0.6, 0.8).
                point.x /= dist;
                point.y /= dist;
                point.x *= maxDistance;
                point.y *= maxDistance;
            }
        }
    }
}
