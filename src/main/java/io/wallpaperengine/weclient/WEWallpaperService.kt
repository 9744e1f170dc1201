package io.wallpaperengine.weclient

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.WindowManager

import androidx.core.content.ContextCompat

import io.wallpaperengine.wedata.GeneralSettingsInfo
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.weutil.AudioRecorder
import io.wallpaperengine.weutil.ParallaxController
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weviews.SceneWallpaperView
import io.wallpaperengine.weviews.VideoWallpaperView
import io.wallpaperengine.weviews.WallpaperControls
import io.wallpaperengine.wrapper.SceneLib

import java.util.Calendar

import kotlin.random.Random

/**
 * The live wallpaper. It shows the stored selection, or runs the saved playlist when that has
 * entries; every engine (the home screen and the picker's preview) shows the same file.
 */
class WEWallpaperService : WallpaperService() {
    companion object {
        /**
         * The running service, or null. Read as a field and through getInstance().
         */
        @JvmField
        var instance: WEWallpaperService? = null

        fun getInstance(): WEWallpaperService? {
            return instance
        }
    }

    /**
     * One library shared by all engines. It is initialised in the service's onCreate, which runs
     * before any engine is created.
     */
    private val sceneLib = SceneLib()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Engines add themselves in their onCreate and remove themselves in onDestroy; all of them
     * show the same file.
     */
    private val engines = ArrayList<WEEngine>()

    private var playlist = PlaylistData()
    /**
     * -1 means no playlist entry has been shown yet. It never equals a picked index, so the first
     * pick is always shown.
     */
    private var playlistIndex = -1
    private val playlistRunnable = Runnable { showNextPlaylistEntry() }

    /**
     * The playlist reads the time only here.
     */
    var clock: () -> Calendar = { Calendar.getInstance() }

    /**
     * The path shown now, as stored in the selection or the playlist.
     */
    var currentWallpaperFile: String? = null
        private set

    /**
     * True while an engine other than the picker's preview is running.
     */
    val isLiveWallpaperActive: Boolean
        get() = engines.any { !it.isPreview }

    override fun onCreate() {
        super.onCreate()
        sceneLib.initLibrary(this)
        // Published only after the library is ready.
        instance = this

        // The saved playlist runs when it has entries, else the stored selection is shown
        if (Util.readPlaylist(this).wallpapers.isNotEmpty()) {
            requestPlaylistSettingsChanged()
        } else {
            requestWallpaperReload()
        }
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(playlistRunnable)
        // Cleared only if it still points to this service, so a newer instance stays registered.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine {
        return WEEngine()
    }

    /**
     * Shows the stored selection; a running playlist stops.
     */
    fun requestWallpaperReload() {
        mainHandler.removeCallbacks(playlistRunnable)
        // With no stored selection this passes the empty string, which showWallpaper ignores.
        showWallpaper(Util.getStoredString(this, Util.PREF_KEY_SELECTED_WALLPAPER) ?: "")
    }

    /**
     * Re-reads the playlist and runs it from its start when it has entries.
     */
    fun requestPlaylistSettingsChanged() {
        mainHandler.removeCallbacks(playlistRunnable)
        playlist = Util.readPlaylist(this)
        playlistIndex = -1
        // An empty playlist keeps the current wallpaper and schedules nothing.
        if (playlist.wallpapers.isNotEmpty()) {
            showNextPlaylistEntry()
        }
    }

    fun requestWallpaperApplyGeneralProperties() {
        for (engine in engines) {
            engine.applyGeneralSettings()
        }
    }

    private fun showWallpaper(file: String) {
        // An empty path leaves the current file in place.
        if (file.isEmpty()) return
        currentWallpaperFile = file
        // Engines created later pick up currentWallpaperFile in their own onCreate.
        for (engine in engines) {
            engine.loadWallpaper(file)
        }
    }

    /**
     * Picks the entry for the playlist mode and schedules the next pick. Sorted and random switch
     * every playlist_duration minutes; the time-of-day and day-of-week modes look at the clock
     * again at the next full minute and switch only when another entry is due.
     */
    private fun showNextPlaylistEntry() {
        val wallpapers = playlist.wallpapers
        val time = clock()
        // The duration setting is in minutes, so 15 gives 900000 ms.
        val switchDelay = 60000L * Util.getStoredInt(this, WallpaperProperties.PLAYLIST_DURATION, WallpaperProperties.PLAYLIST_DEFAULT_DURATION)
        // This is the time to the next full minute. At 10:04:30.250 it is 60000 - 30000 - 250 =
        // 29750 ms.
        var delay = 60000L - time.get(Calendar.SECOND) * 1000L - time.get(Calendar.MILLISECOND)
        var index = 0

        when (Util.readGeneralSettingsString(this, WallpaperProperties.PLAYLIST_MODE, "")) {
            WallpaperProperties.PLAYLIST_MODE_SORTED -> {
                // Wraps around: with 3 entries, 2 is followed by 0, and -1 starts at 0.
                index = (playlistIndex + 1) % wallpapers.size
                delay = switchDelay
            }
            WallpaperProperties.PLAYLIST_MODE_TIME_OF_DAY -> {
                // Entry i runs from the sum of the earlier durations to its own end; the last one
                // runs to midnight
                val minuteOfDay = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
                // Durations are in minutes. With 480 and 600 at 15:00 (minute 900), end reaches
                // 1080 at entry 1, so entry 1 runs. The last entry's own duration is never read.
                var end = 0
                while (index < wallpapers.size - 1) {
                    end += wallpapers[index].duration
                    if (minuteOfDay < end) break
                    index++
                }
            }
            WallpaperProperties.PLAYLIST_MODE_DAY_OF_WEEK -> {
                // Days are counted from the first day of the week
                val day = (time.get(Calendar.DAY_OF_WEEK) - time.firstDayOfWeek + 7) % 7
                while (index < wallpapers.size - 1) {
                    // The day belongs to the first entry whose range ends after it; the last entry
                    // takes any remaining days.
                    val range = Util.computeDayOfWeekInterval(index, wallpapers.size)
                    if (day < range.start + range.duration) break
                    index++
                }
            }
            else -> {
                // Random, also when no mode was chosen yet: another entry than the current one
                index = if (playlistIndex < 0 || wallpapers.size < 2) {
                    // The playlist is non-empty here, because it only starts, and only re-posts
                    // itself, after the emptiness check.
                    Random.nextInt(wallpapers.size)
                } else {
                    (playlistIndex + 1 + Random.nextInt(wallpapers.size - 1)) % wallpapers.size
                }
                delay = switchDelay
            }
        }

        // Time-based modes re-check every minute, but views reload only when the entry actually
        // changes.
        if (index != playlistIndex) {
            playlistIndex = index
            showWallpaper(wallpapers[index].filepath)
        }
        // Always rescheduled, so the playlist runs until a reload, a settings change or onDestroy
        // removes the callback.
        mainHandler.postDelayed(playlistRunnable, delay)
    }

    /**
     * One engine per surface the system requests; each has its own view, parallax controller and
     * recorder.
     */
    inner class WEEngine : Engine() {
        private var view: WallpaperControls? = null
        private var wallpaperFile: String? = null
        private var wallpaperLoaded = false
        private var running = false
        private var hasSurface = false
        private var powerSaveMode = false
        private var generalSettings = GeneralSettingsInfo()
        private val parallaxController = ParallaxController(this@WEWallpaperService)
        private val audioRecorder = AudioRecorder()

        /**
         * Power-save mode pauses the view only when the power saving general setting is on.
         */
        private val powerSavingReceiver = Util.makePowerSavingReceiver { active ->
            powerSaveMode = active
            updateRunning()
        }

        init {
            audioRecorder.setListener(object : AudioRecorder.Listener {
                override fun onAudioData(fft: FloatArray) {
                    view?.sendAudioData(fft)
                }
            })
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Touch events must be enabled for input to arrive; onTouchEvent checks the setting
            // for each event.
            setTouchEventsEnabled(true)
            // Registered before any load, so showWallpaper calls reach this engine.
            engines.add(this)
            applyGeneralSettings()

            try {
                registerReceiver(powerSavingReceiver, Util.makePowerSavingIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            } catch (ex: Throwable) {
            }
            // Invoked directly once, so powerSaveMode is set before the first change broadcast.
            powerSavingReceiver.onReceive(this@WEWallpaperService, Intent())

            // Shows what the service shows now; this is null until a file was chosen.
            currentWallpaperFile?.let { loadWallpaper(it) }
        }

        override fun onDestroy() {
            // Removed first, so no further loads target this engine while it tears down.
            engines.remove(this)
            try {
                unregisterReceiver(powerSavingReceiver)
            } catch (ex: Throwable) {
            }
            destroyView()
            super.onDestroy()
        }

        /**
         * Replaces the view by one for the file's type on this engine's surface. Without a
         * surface the file loads once the surface is created.
         */
        fun loadWallpaper(file: String) {
            // The old view is destroyed before the new one takes the engine's holder.
            destroyView()
            wallpaperFile = file

            val wallpaper = WallpaperInfoSparse()
            wallpaper.filePath = file
            val isScene = Util.getWallpaperType(this@WEWallpaperService, sceneLib, wallpaper) == "Scene"

            // The holder is handed over through a shared static. The lock on Util keeps that
            // hand-over and the construction together.
            val newView: WallpaperControls = synchronized(Util) {
                // The view takes the engine's holder as its own; it is never attached to a window
                Util.holderDelegateHack = surfaceHolder
                if (isScene) {
                    SceneWallpaperView(this@WEWallpaperService).apply {
                        customHandler = mainHandler
                        onCreated(sceneLib)
                    }
                } else {
                    VideoWallpaperView(this@WEWallpaperService).apply {
                        customHandler = mainHandler
                        lib = sceneLib
                        // Content Uris are played directly as local files.
                        isLocalPlayer = Uri.parse(file).scheme == ContentResolver.SCHEME_CONTENT
                    }
                }
            }

            view = newView
            // Marked running, so updateRunning below pauses the view if the engine is hidden or
            // saving power.
            running = true
            newView.setGeneralSettings(generalSettings)
            newView.setLoadCallback { onWallpaperLoaded() }
            parallaxController.linkWallpaper(newView)
            newView.setScreenRotation(getScreenRotation())

            // Without a surface, onSurfaceCreated loads the file later.
            if (hasSurface) {
                // The surface exists already, so the new view is told about it here
                val callback = newView as SurfaceHolder.Callback
                val frame = surfaceHolder.surfaceFrame
                callback.surfaceCreated(surfaceHolder)
                // The current frame size is passed as though the surface had just changed.
                callback.surfaceChanged(surfaceHolder, PixelFormat.RGBX_8888, frame.width(), frame.height())
                newView.loadWallpaper(file)
            }
            updateRunning()
        }

        fun applyGeneralSettings() {
            generalSettings = Util.readGeneralSettings(this@WEWallpaperService)
            Util.setLogToFile(this@WEWallpaperService, generalSettings.logToFileEnabled)
            view?.setGeneralSettings(generalSettings)
            updateRunning()
        }

        /**
         * Audio and parallax stop before the view is destroyed. Clearing wallpaperLoaded keeps
         * audio off for the next view until it loads.
         */
        private fun destroyView() {
            val oldView = view ?: return
            audioRecorder.stopAudioListener()
            parallaxController.pause()
            oldView.onDestroyWallpaper()
            view = null
            wallpaperLoaded = false
        }

        private fun onWallpaperLoaded() {
            // Once no view remains, a late load callback does nothing.
            val currentView = view ?: return
            wallpaperLoaded = true
            parallaxController.applyProperties(currentView.getWallpaperProperties())
            // Parallax stays paused while the view is not running.
            if (!running) {
                parallaxController.pause()
            }
            updateAudioRecorder()
        }

        /**
         * The view runs while visible, unless power saving is on and the power save setting is
         * set.
         */
        private fun updateRunning() {
            val currentView = view ?: return
            val shouldRun = isVisible && !(powerSaveMode && generalSettings.powerSavingEnabled)
            // With no change the view is left alone, so resume and pause are never sent twice in a
            // row.
            if (shouldRun == running) return

            running = shouldRun
            if (running) {
                currentView.onResumeWallpaper()
                parallaxController.resume()
            } else {
                currentView.onPauseWallpaper()
                parallaxController.pause()
            }
            updateAudioRecorder()
        }

        /**
         * Records audio only for a loaded, running wallpaper that supports it, with its
         * audioprocessing property on and the permission granted.
         */
        private fun updateAudioRecorder() {
            // Re-checked on every load and every run change; if any condition fails, recording
            // stops.
            val currentView = view
            if (currentView != null && running && wallpaperLoaded && currentView.isSupportingAudioProcessing()
                && Util.anyToBoolean(currentView.getWallpaperProperties()[WallpaperProperties.PROP_AUDIO_PROCESSING]?.value, false)
                && ContextCompat.checkSelfPermission(this@WEWallpaperService, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                audioRecorder.startAudioListener()
            } else {
                audioRecorder.stopAudioListener()
            }
        }

        private fun getScreenRotation(): Int {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return wm.defaultDisplay.rotation
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            updateRunning()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            hasSurface = true
            // The view was created before the surface, or stopped when the last one went away
            wallpaperFile?.let { view?.loadWallpaper(it) }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            view?.setScreenRotation(getScreenRotation())
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Stopped, not destroyed; the view and its file are kept for the next surface.
            hasSurface = false
            view?.onStopWallpaper()
            super.onSurfaceDestroyed(holder)
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            // Only the horizontal offset drives parallax.
            parallaxController.onOffsetsChanged(xOffset)
        }

        override fun onTouchEvent(event: MotionEvent) {
            super.onTouchEvent(event)
            if (generalSettings.touchInputEnabled) {
                when (event.actionMasked) {
                    // Down and move report a pressed touch, and up reports a release. Other
                    // actions, such as cancel, are not forwarded.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> view?.sendTouchInput(event.x, event.y, true)
                    MotionEvent.ACTION_UP -> view?.sendTouchInput(event.x, event.y, false)
                }
            }
        }
    }
}
