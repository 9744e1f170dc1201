/*
 * Loads wallpaper preview bitmaps on one background thread and keeps them in an in-memory cache of
 * about 20 entries, ordered by recent use. requestPreviewImage serves cache hits at once on the
 * caller's thread and queues misses. The worker thread takes each command, decodes the bitmap,
 * caches it and posts the callback to the UI thread. The three cache structures are shared by both
 * threads and are only read or replaced while holding the lock on this instance. start must run
 * before queued misses are served. stop queues a command with no view to end the loop, waits for
 * the thread, then empties the cache.
 */
package io.wallpaperengine.weutil

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import io.wallpaperengine.wrapper.SceneLib
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque

class AsyncPreviewLoader {
    private var loaderThread: Thread? = null

    private var previewMap: HashMap<String, Bitmap?> = HashMap()
    private var previewMapReverse: HashMap<Bitmap?, String> = HashMap()
    private var previewPriority: LinkedList<Bitmap?> = LinkedList()
    /**
     * Commands waiting for the worker. A command with a null view ends the worker, and one with a
     * null wallpaper is skipped.
     */
    private val imageLoadingQueue: LinkedBlockingDeque<ImageLoadingCommand> = LinkedBlockingDeque()
    /**
     * Lock object that guards previewMap, previewMapReverse and previewPriority across the worker,
     * the caller's thread and stop.
     */
    private val loader = this

    fun start(context: Activity, sceneLib: SceneLib) {
        loaderThread = kotlin.concurrent.thread {
            while (true) {
                val cmd = imageLoadingQueue.take()
                if (cmd.view == null) break
                // requestPreviewImage queues a cache hit with its wallpaper cleared. That marker
                // is skipped here, but while it sits in the queue an in-flight load for the same
                // view can find it and drop its callback.
                if (cmd.wallpaper == null) continue

                var itemBitmap: Bitmap? = null
                synchronized(loader) {
                    if (previewMap.containsKey(cmd.wallpaper!!.filePath)) {
                        previewMap[cmd.wallpaper!!.filePath]?.let { bitmap ->
                            previewPriority.remove(bitmap)
                            itemBitmap = bitmap
                        }
                    }
                }

                // A miss is decoded outside the lock, so requests on other threads are not blocked
                // while it loads.
                if (itemBitmap == null)
                    itemBitmap = Util.getWallpaperPreviewBitmap(context, sceneLib, cmd.wallpaper!!)

                if (itemBitmap != null) { // just in case
                    synchronized(loader) {
                        // The cache can briefly hold 21 entries before one is evicted. The tail is
                        // the oldest because push() adds new bitmaps at the head; pollLast() takes
                        // it off the list, or gives null when the list is empty.
                        if (previewMap.size > 20) {
                            val bitmap = previewPriority.pollLast()
                            previewMapReverse[bitmap]?.let { previewMap.remove(it) }
                            previewMapReverse.remove(bitmap)
                        }
                        previewMap[cmd.wallpaper!!.filePath] = itemBitmap
                        previewMapReverse[itemBitmap] = cmd.wallpaper!!.filePath
                        previewPriority.push(itemBitmap)
                    }

                    val finalizedItemBitmap = itemBitmap
                    context.runOnUiThread {
                        // check if there's another command with the same view exists on the queue
                        if (imageLoadingQueue.firstOrNull { it.view == cmd.view } == null)
                            cmd.callback!!(finalizedItemBitmap!!, false)
                    }
                }
            }

        }
    }

    fun stop() {
        imageLoadingQueue.clear()
        imageLoadingQueue.push(ImageLoadingCommand())
        loaderThread?.join()
        synchronized(loader) {
            previewMap = HashMap()
            previewMapReverse = HashMap()
            previewPriority = LinkedList()
        }
    }

    fun requestPreviewImage(cmd: ImageLoadingCommand): Boolean {
        // Drops any still-queued command for the same view, so each view only waits for its newest
        // request.
        imageLoadingQueue.removeIf { it.view == cmd.view }

        synchronized(loader) {
            if (previewMap.containsKey(cmd.wallpaper!!.filePath)) {
                val bitmap = previewMap[cmd.wallpaper!!.filePath]!!
                // The hit moves the bitmap to the head, as the most recently used.
                previewPriority.remove(bitmap)
                previewPriority.push(bitmap)
                // The callback runs synchronously on the caller's thread while the lock is held.
                // It passes true for a cache hit, whereas the worker passes false.
                cmd.callback!!(bitmap, true)
                cmd.wallpaper = null
                imageLoadingQueue.push(cmd)
                return true
            }
        }

        imageLoadingQueue.push(cmd)
        return false
    }

    /**
     * The view identifies the target and is compared by equality to replace or suppress older
     * requests for it.
     */
    class ImageLoadingCommand {
        var view: View? = null
        var wallpaper: WallpaperInfoSparse? = null
        var callback: ((Bitmap, Boolean) -> Unit)? = null
    }
}
