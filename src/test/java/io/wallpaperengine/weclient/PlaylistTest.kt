/*
 * Checks the playlist tab in BrowseActivity and PlaylistSettingsActivity against the playlist
 * stored through Util. store writes the mode preference and the entries of file path and duration
 * before an activity opens, and saved reads them back as pairs after each action, so every
 * assertion is on what was persisted. Rows are reached through the RecyclerView's view holders,
 * and gesture plays touch events for dragging and swiping. Dialogs are answered through the latest
 * ShadowDialog, and undo goes through the snackbar's action view.
 */
package io.wallpaperengine.weclient

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.wedata.PlaylistDataWallpaper
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val app = RuntimeEnvironment.getApplication()
    private val blue = "official/plain_blue.mpkg"
    private val green = "official/plain_green.mpkg"

    /**
     * Runs main-looper tasks due within one simulated second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Also marks hasShownTosAlert as shown; commit writes synchronously, so the mode is stored
     * before the activity reads it.
     */
    private fun store(mode: String, vararg entries: Pair<String, Int>) {
        Util.storeBoolean(app, "hasShownTosAlert", true)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_mode", mode).commit()
        Util.storePlaylist(app, PlaylistData().apply {
            for ((f, d) in entries) wallpapers.add(PlaylistDataWallpaper().apply { filepath = f; duration = d })
        })
    }

    /**
     * Durations come back as stored; in timeOfDay mode they are minutes of the day, so 600 is
     * labelled 12:00 AM – 10:00 AM.
     */
    private fun saved() = Util.readPlaylist(app).wallpapers.map { it.filepath to it.duration }

    private fun openTab(): BrowseActivity {
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_playlist
        idle()
        return activity
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that aren't laid out, and the !! then
     * fails the test.
     */
    private fun row(a: BrowseActivity, i: Int): View =
        a.findViewById<RecyclerView>(R.id.rvWallpapers).findViewHolderForAdapterPosition(i)!!.itemView

    private fun label(a: BrowseActivity, i: Int) = row(a, i).findViewById<TextView>(R.id.tvTime).text.toString()

    private fun dialogYes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun undo(a: BrowseActivity) {
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
    }

    /** Sends a touch gesture to the list, in list coordinates: down at [from], moves by steps to [to]. */
    private fun gesture(a: BrowseActivity, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val rv = a.findViewById<RecyclerView>(R.id.rvWallpapers)
        // Every event uses t as its gesture's down time, while each event's own time is the uptime
        // when it is sent.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            rv.dispatchTouchEvent(e)
            e.recycle()
            // Idling 20 ms after each event lets the list and its touch handling process it before
            // the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_DOWN, from.first, from.second)
        // Ten moves, each s/10 of the way; dragging 1.5 row heights down moves 0.15 row heights
        // per step.
        for (s in 1..10) send(MotionEvent.ACTION_MOVE,
            from.first + (to.first - from.first) * s / 10, from.second + (to.second - from.second) * s / 10)
        send(MotionEvent.ACTION_UP, to.first, to.second)
        idle()
    }

    @Test
    fun timeOfDayShowsRangesSetsDurationOnLongPressAndResets() {
        store("timeOfDay", blue to 600, green to 840)
        val a = openTab()
        // 600 and 840 minutes together fill the 1440-minute day: the first range ends at 10:00 AM,
        // and the second runs to the day's last minute, shown as 11:59 PM.
        assertEquals(listOf("12:00 AM – 10:00 AM", "10:00 AM – 11:59 PM"), listOf(label(a, 0), label(a, 1)))

        row(a, 0).performLongClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Ending the first entry at 5:00 makes it 300 minutes, and the next entry takes the rest,
        // 1440 − 300 = 1140.
        picker.updateTime(5, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(blue to 300, green to 1140), saved())
        assertEquals("5:00 AM – 11:59 PM", label(a, 1))

        // Restoring splits the day evenly: 1440 / 2 = 720 minutes for each of the two entries.
        shadowOf(a).clickMenuItem(R.id.browse_action_restore_playlist_durations)
        dialogYes()
        assertEquals(listOf(blue to 720, green to 720), saved())
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun dayOfWeekShowsDaysOfMondayFirstWeekAndLongPressAsksToRemove() {
        store("dayOfWeek", blue to 0, green to 0)
        val a = openTab()
        assertEquals(listOf("Monday – Wednesday", "Thursday – Sunday"), listOf(label(a, 0), label(a, 1)))

        // In dayOfWeek mode a long press asks to remove the entry instead of opening a time
        // picker; the entry left then spans the whole week.
        row(a, 1).performLongClick()
        dialogYes()
        assertEquals(listOf(blue to 0), saved())
        assertEquals("Monday – Sunday", label(a, 0))
    }

    @Test
    fun dragByHandleReordersAndIsSavedAndTapPreviews() {
        store("random", blue to 1, green to 2)
        val a = openTab()
        val r = row(a, 0)
        val h = r.findViewById<View>(R.id.handle)
        // The handle's centre in list coordinates: the row's offset plus the handle's offset
        // within its parent, taken as the row itself.
        val x = r.left + h.left + h.width / 2f
        val y = r.top + h.top + h.height / 2f
        // Dragging one and a half rows down from the handle moves the first entry below the
        // second.
        gesture(a, x to y, x to y + r.height * 1.5f)
        assertEquals(listOf(green to 2, blue to 1), saved())
        row(a, 0).performClick()
        assertEquals(green, (shadowOf(a).nextStartedActivity.getSerializableExtra("selectedWallpaper") as WallpaperInfoSparse).filePath)
    }

    @Test
    fun swipeRemovesEntryAndUndoRestoresIt() {
        store("random", blue to 1, green to 2)
        val a = openTab()
        val r = row(a, 0)
        val y = r.top + r.height / 2f
        // Swiping from x = 20 to 5 px short of the row's right edge removes the entry; undo puts
        // it back at its old position.
        gesture(a, 20f to y, r.width - 5f to y)
        assertEquals(listOf(green to 2), saved())
        undo(a)
        assertEquals(listOf(blue to 1, green to 2), saved())
    }

    @Test
    fun menuClearEmptiesPlaylistAndUndoRestoresIt() {
        store("sorted", blue to 1, green to 2)
        val a = openTab()
        shadowOf(a).clickMenuItem(R.id.browse_action_playlist_clear)
        dialogYes()
        assertEquals(listOf<Pair<String, Int>>(), saved())
        // The empty-state text shows once the playlist is cleared and hides again after undo.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        undo(a)
        assertEquals(listOf(blue to 1, green to 2), saved())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    private fun openSettings(): PreferenceFragmentCompat {
        val browse = openTab()
        shadowOf(browse).clickMenuItem(R.id.browse_action_playlist_settings)
        // The intent the menu item started is used to build PlaylistSettingsActivity, whose
        // preferences live in the fragment at R.id.settings.
        val intent = shadowOf(browse).nextStartedActivity
        val a = Robolectric.buildActivity(PlaylistSettingsActivity::class.java, intent).setup().get()
        idle()
        return a.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    private fun chooseMode(f: PreferenceFragmentCompat, index: Int) {
        // Clicking the ListPreference opens its choice dialog; the item at [index] is then
        // clicked, using the index as both position and id.
        f.findPreference<ListPreference>("playlist_mode")!!.performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        idle()
    }

    @Test
    fun playlistSettingsStoreModeAndDuration() {
        store("random")
        val f = openSettings()
        val duration = f.findPreference<Preference>("playlist_duration")!!
        duration.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 1 hour 15 minutes is stored as 1 × 60 + 15 = 75 under playlist_duration and summarised
        // as 1:15.
        picker.updateTime(1, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(75, Util.getStoredInt(app, "playlist_duration", 30))
        assertEquals("1:15", duration.summary)

        // Index 2 picks timeOfDay, and in that mode the duration preference is hidden.
        chooseMode(f, 2)
        assertEquals("timeOfDay", Util.readGeneralSettingsString(app, "playlist_mode", ""))
        assertEquals(false, duration.isVisible)
    }

    @Test
    fun switchingToDayOfWeekWithMoreThanSevenEntriesAsksAndTrims() {
        // Nine entries alternating blue and green, with durations 0 to 8, so each duration marks
        // its original position.
        store("random", *Array(9) { (if (it % 2 == 0) blue else green) to it })
        val f = openSettings()
        // Index 3 picks dayOfWeek; with nine entries a confirmation opens, and declining keeps
        // random and all nine entries.
        chooseMode(f, 3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("random", Util.readGeneralSettingsString(app, "playlist_mode", ""))
        assertEquals(9, saved().size)
        chooseMode(f, 3)
        // Confirming keeps the first seven entries, durations 0 to 6, and switches the mode.
        dialogYes()
        assertEquals((0 until 7).toList(), saved().map { it.second })
        assertEquals("dayOfWeek", Util.readGeneralSettingsString(app, "playlist_mode", ""))
    }
}
