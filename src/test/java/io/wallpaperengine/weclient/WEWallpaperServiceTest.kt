package io.wallpaperengine.weclient

import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.wedata.PlaylistDataWallpaper
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WEWallpaperServiceTest.ShadowEngine::class])
class WEWallpaperServiceTest {
    /** Engines here are never attached by a wallpaper manager, which is what isPreview reads. */
    @Implements(WallpaperService.Engine::class)
    class ShadowEngine {
        /**
         * Forced to false, so each engine acts as the running wallpaper rather than a preview.
         */
        @Implementation
        fun isPreview() = false
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun storePlaylist(mode: String, vararg durations: Int) {
        Util.storeString(app, "playlist_mode", mode)
        Util.storePlaylist(app, PlaylistData().apply {
            // Entries are named w0, w1, ... so the chosen file shows its index.
            durations.forEachIndexed { i, d -> wallpapers.add(PlaylistDataWallpaper().apply { filepath = "w$i"; duration = d }) }
        })
    }

    private fun pick(service: WEWallpaperService, mode: String, time: Calendar, vararg durations: Int): String? {
        storePlaylist(mode, *durations)
        // The service's clock is replaced, so the pick depends only on the given time.
        service.clock = { time }
        service.requestPlaylistSettingsChanged()
        return service.currentWallpaperFile
    }

    /**
     * 1 January 2024 is a Monday: the 3rd is a Wednesday, the 7th a Sunday.
     */
    private fun day(date: Int, firstDay: Int) = GregorianCalendar(2024, Calendar.JANUARY, date).apply { firstDayOfWeek = firstDay }

    private fun idleMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun applyReloadsTheRunningWallpaper() {
        Util.storeString(app, Util.PREF_KEY_SELECTED_WALLPAPER, "downloads/a.mpkg")
        val service = Robolectric.setupService(WEWallpaperService::class.java)
        val engine = service.onCreateEngine()
        engine.onCreate(engine.surfaceHolder)
        assertEquals("downloads/a.mpkg", service.currentWallpaperFile)

        val snackView = FrameLayout(ContextThemeWrapper(app, R.style.Theme_WEClient))
        // With the service running, applying reloads the engine in place and starts no chooser
        // activity.
        Util.callApplyWallpaper(app, snackView, WallpaperInfoSparse().apply { filePath = "downloads/b.mpkg" }, false)
        assertEquals("downloads/b.mpkg", service.currentWallpaperFile)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun playlistModesPickTheEntryForTheClock() {
        val service = Robolectric.setupService(WEWallpaperService::class.java)
        val now = Calendar.getInstance()

        // sorted takes the next entry after playlist_duration minutes
        Util.storeInt(app, "playlist_duration", 10)
        // Entry durations are ignored here; the shared playlist_duration of 10 minutes sets the
        // interval.
        assertEquals("w0", pick(service, "sorted", now, 0, 0, 0))
        idleMinutes(10)
        assertEquals("w1", service.currentWallpaperFile)

        // random, also when no mode is set, switches to another entry
        val first = pick(service, "", now, 0, 0)
        idleMinutes(10)
        assertNotEquals(first, service.currentWallpaperFile)

        // timeOfDay: w0 0:00-1:00, w1 1:00-3:00, w2 to midnight
        val at = { h: Int, m: Int -> GregorianCalendar(2024, Calendar.JANUARY, 1, h, m) }
        // 2:59 is minute 179, inside w1's 60-180; 23:00 is past minute 210, and the last entry
        // runs to midnight.
        assertEquals("w1", pick(service, "timeOfDay", at(2, 59), 60, 120, 30))
        assertEquals("w2", pick(service, "timeOfDay", at(23, 0), 60, 120, 30))

        // dayOfWeek with 3 entries: days 0-1, 2-3 and 4-6 from the first day of the week
        assertEquals("w0", pick(service, "dayOfWeek", day(7, Calendar.SUNDAY), 0, 0, 0))
        assertEquals("w1", pick(service, "dayOfWeek", day(3, Calendar.SUNDAY), 0, 0, 0))
        assertEquals("w2", pick(service, "dayOfWeek", day(7, Calendar.MONDAY), 0, 0, 0))
    }

    @Test
    fun playlistSettingsChangeMovesCurrentWallpaper() {
        storePlaylist("sorted", 0)
        val service = Robolectric.setupService(WEWallpaperService::class.java)
        assertEquals("w0", service.currentWallpaperFile)

        val activity = Robolectric.buildActivity(PlaylistSettingsActivity::class.java).setup()
        Util.storePlaylist(app, PlaylistData().apply { wallpapers.add(PlaylistDataWallpaper().apply { filepath = "moved" }) })
        // The playlist is changed while settings are open; pausing and stopping the activity makes
        // the service pick again.
        activity.pause().stop()
        assertEquals("moved", service.currentWallpaperFile)
    }
}
