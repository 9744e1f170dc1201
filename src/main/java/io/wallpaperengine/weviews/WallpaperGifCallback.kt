package io.wallpaperengine.weviews

import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.max

class WallpaperGifCallback(
        private val drawable: VideoWallpaperView.WallpaperGifDrawable,
        private val view: VideoWallpaperView
): Drawable.Callback {

    override fun invalidateDrawable(who: Drawable) {
        if (drawable.destroyed) {
            // Released even when destroyed so a thread waiting on the semaphore is not left
            // blocked.
            view.frameSemaphore.release()
            return
        }
        val target = drawable
        // Drawing is deferred to the view's queued event, and the permit is released only once
        // that draw has run.
        view.queueEvent {
            val canvas = target.surface.lockCanvas(target.rect)
            target.drawable.draw(canvas)
            target.surface.unlockCanvasAndPost(canvas)

            view.onFrameAvailable(view.surfaceTexture)
            view.frameSemaphore.release()
        }
    }

    // The scheduled delay is scaled by the inverse of the playback rate
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        if (drawable.destroyed) return

        val now = SystemClock.uptimeMillis()
        // At rate 2 a frame due in 40 ms is posted after 20 ms; rate is floored at 0.01 and the
        // time never precedes now.
        view.getActiveHandler()!!.postAtTime(what, who, max(now, (((`when` - now) * (1f / max(0.01f, view.rate)))).toLong() + now))
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        // Removes only runnables posted with this drawable as token.
        view.getActiveHandler()!!.removeCallbacks(what, who)
    }
}
