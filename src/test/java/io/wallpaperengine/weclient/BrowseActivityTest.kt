/*
 * Drives the browse screen under Robolectric: tests write received packages, imported videos,
 * blacklists, playlists and preferences first, then launch from the launch intent, since the
 * activity reads that state on start. They work the grid, its long-press menu dialog, multi-select
 * action mode, search, sort, sharing, deletion and the power-saving indicator. Helpers read the
 * grid back as bound row views after running the main looper for 300 ms, and read dialogs through
 * ShadowDialog.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.text.format.Formatter
import android.view.ActionMode
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.wedata.PlaylistDataWallpaper
import io.wallpaperengine.weclient.ui.notifyObserver
import io.wallpaperengine.weutil.AsyncPreviewLoader
import io.wallpaperengine.weutil.LocalWallpaperSparse
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.wrapper.SceneLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** FileProvider keeps the roots it read first for the whole JVM, but each test has its own files folder. */
internal fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // Paths of the two official wallpapers, which the grid shows as "Plain Blue" and "Plain
    // Green".
    private val blue = "official/plain_blue.mpkg"
    private val green = "official/plain_green.mpkg"

    // The notification permission is granted, so its request dialog stays away
    @Before
    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // Builds the activity through create, start and resume and idles the looper, then checks that
    // the browse tab is selected; tests call it again to relaunch with changed stored state.
    private fun launch(): BrowseActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_browse, activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        return activity
    }

    // Null when no showing AlertDialog has the terms title, and also when more than one has it.
    private fun termsDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().singleOrNull {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ==
            app.getString(R.string.dialog_tos_privacy_statement_title)
    }

    @Test
    fun firstStartShowsTermsOverBrowseUntilAccepted() {
        launch()
        val dialog = termsDialog()!!
        // Accepting stores hasShownTosAlert, so the second launch shows no terms dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(Util.getStoredBoolean(app, "hasShownTosAlert"))

        launch()
        assertNull(termsDialog())
    }

    // Advances the looper's clock 300 ms, running every task due by then.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    // Taps the latest dialog's positive button and then lets the looper run.
    private fun yes() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    /** A package received from the PC, in downloads, modified at [time] if given. */
    private fun received(name: String, title: String, time: Long = 0, extra: String = "") = File(app.filesDir, "downloads/$name").apply {
        parentFile!!.mkdirs()
        writeBytes(PickedFiles.mpkg(title, extra = extra))
        // A time of 0 leaves the file's modification time as written.
        if (time > 0) setLastModified(time)
    }

    /** An imported video, kept by its URI. */
    private fun local(name: String): Uri = PickedFiles.put(name, byteArrayOf(1)).also {
        // Replaces the stored list of local wallpapers with just this one.
        Util.storeLocalWallpapers(app, arrayListOf(LocalWallpaperSparse().apply { uri = it.toString() }))
    }

    private fun browse(): BrowseActivity {
        // Marks the terms as accepted so their dialog does not cover the grid.
        Util.storeBoolean(app, "hasShownTosAlert", true)
        return launch()
    }

    private fun rows(a: BrowseActivity): List<View> {
        idle()
        val list = a.findViewById<RecyclerView>(R.id.rvWallpapers)
        // The !! fails when any position has no laid-out view holder.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun titles(a: BrowseActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    /** Long-presses the wallpaper titled [title] and gives the menu dialog. */
    private fun menu(a: BrowseActivity, title: String): AlertDialog {
        // single fails unless exactly one row carries the title.
        rows(a).single { it.findViewById<TextView>(R.id.tvTitle).text == title }.findViewById<View>(R.id.ibWallpaper).performLongClick()
        return dialog()
    }

    private fun AlertDialog.tap(id: Int) = findViewById<View>(id)!!.performClick().also { idle() }

    // Read by reflection from a private field; null when multi-select is not active.
    private fun actionMode(a: BrowseActivity) =
        BrowseActivity::class.java.getDeclaredField("multiSelectMode").apply { isAccessible = true }.get(a) as ActionMode?

    private fun chosen(a: BrowseActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun gridShowsOfficialImportedAndReceivedWallpapersWithThumbnailsOrTheEmptyText() {
        val received = received("r.mpkg", "Received")
        val clip = local("Clip.mp4")
        // Registers a frame for the video so it gets a thumbnail like the packages.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, clip), 1000, 384, 384, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val a = browse()
        assertEquals(setOf("Plain Blue", "Plain Green", "Received", "Clip"), titles(a).toSet())
        // Thumbnails arrive asynchronously, so this polls up to 50 times, 50 ms apart, until every
        // row has a drawable.
        repeat(50) { if (rows(a).any { it.findViewById<ImageButton>(R.id.ibWallpaper).drawable == null }) Thread.sleep(50) }
        assertTrue(rows(a).all { it.findViewById<ImageButton>(R.id.ibWallpaper).drawable != null })
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)

        received.delete()
        Util.storeLocalWallpapers(app, arrayListOf())
        Util.storeOfficialBlacklist(app, arrayListOf(blue, green))
        // With the received package and video gone and both official ones blacklisted the grid is
        // empty, so the empty text shows.
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun thumbnailCacheEvictsTheOldestOfMoreThanTwenty() {
        val a = browse()
        val loader = AsyncPreviewLoader().apply { start(a, SceneLib()) }
        // Returns whether the image came from the cache, looping the main looper until the
        // callback has run.
        fun request(i: Int): Boolean {
            var shown = false
            val cached = loader.requestPreviewImage(AsyncPreviewLoader.ImageLoadingCommand().apply {
                wallpaper = WallpaperInfoSparse().apply { filePath = "downloads/$i.mpkg" }
                view = View(a)
                callback = { _, _ -> shown = true }
            })
            while (!shown) Thread.sleep(5).also { shadowOf(Looper.getMainLooper()).idle() }
            return cached
        }
        // Loads 22 distinct packages, 0 to 21, each written just before its request.
        for (i in 0..21) request(i.also { received("$it.mpkg", "$it") })
        // After 22 loads the recent entry 20 is still cached, while the oldest, 0, has been
        // evicted.
        assertTrue(request(20))
        assertFalse(request(0))
        // The entry served from the cache still leaves it in its turn
        for (i in 22..41) request(i.also { received("$it.mpkg", "$it") })
        // Twenty more distinct loads push out entry 20 even though it was served from the cache in
        // between.
        assertFalse(request(20))
        loader.stop()
    }

    @Test
    fun searchFiltersByTitleAndSortOrdersByDateOrTitle() {
        // Blacklisting both official wallpapers leaves only the three received packages.
        Util.storeOfficialBlacklist(app, arrayListOf(blue, green))
        received("a.mpkg", "Alpha", 1_000_000)
        received("b.mpkg", "Beta", 3_000_000)
        received("g.mpkg", "Gamma", 2_000_000)
        val a = browse()
        // Newest first is the default: Beta at 3_000_000, Gamma at 2_000_000, Alpha at 1_000_000.
        assertEquals("Beta Gamma Alpha", titles(a).joinToString(" "))
        for ((id, order) in listOf(R.id.browse_action_sort_oldest to "Alpha Gamma Beta", R.id.browse_action_sort_alphadesc to "Gamma Beta Alpha",
                R.id.browse_action_sort_alphaasc to "Alpha Beta Gamma", R.id.browse_action_sort_newest to "Beta Gamma Alpha")) {
            shadowOf(a).clickMenuItem(id)
            assertEquals(order, titles(a).joinToString(" "))
        }

        val search = a.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.browse_action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery(" MM", false)
        assertEquals(listOf("Gamma"), titles(a))
        // A change to the list, such as an import, keeps the filter
        a.wallpaperViewModel.wallpapers.notifyObserver()
        assertEquals(listOf("Gamma"), titles(a))
        search.collapseActionView()
        // Collapsing the search clears the filter, bringing back all three.
        assertEquals(3, titles(a).size)
    }

    @Test
    fun menuApplySelectsTheWallpaperAndOpensTheSystemPicker() {
        val a = browse()
        menu(a, "Plain Blue").tap(R.id.btnApply)
        // Apply stores the path as the selection and opens the live wallpaper picker.
        assertEquals(blue, Util.getStoredString(app, Util.PREF_KEY_SELECTED_WALLPAPER))
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun menuAddsToPlaylistUpToSevenInDayOfWeekMode() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_mode", "dayOfWeek").commit()
        // Six entries in day-of-week mode leave room for exactly one more.
        Util.storePlaylist(app, PlaylistData().apply { repeat(6) { wallpapers.add(PlaylistDataWallpaper().apply { filepath = blue }) } })
        val a = browse()
        menu(a, "Plain Green").tap(R.id.btnAddToPlaylist)
        assertEquals(listOf(blue, green), Util.readPlaylist(app).wallpapers.map { it.filepath }.distinct())

        // A second add would make eight, so a dialog refuses it and the count stays at seven.
        menu(a, "Plain Green").tap(R.id.btnAddToPlaylist)
        assertEquals(app.getString(R.string.playlist_cannot_add_day_of_week_title), dialogTitle())
        assertEquals(7, Util.readPlaylist(app).wallpapers.size)
    }

    @Test
    fun selectedWallpapersAreAddedToThePlaylistOrDeletedTogether() {
        val a = browse()
        // A selection that already holds a wallpaper when multi-select starts keeps it
        val selection = arrayListOf(a.wallpaperViewModel.wallpapers.value!!.first { it.filePath == blue })
        a.wallpaperViewModel.selectedWallpapers.value = selection
        assertEquals(listOf(blue), selection.map { it.filePath })
        // Reset so that the menu's Select starts a fresh selection.
        a.wallpaperViewModel.selectedWallpapers.value = null

        menu(a, "Plain Blue").tap(R.id.btnSelect)
        menu(a, "Plain Green").tap(R.id.btnSelect)
        assertEquals(app.getString(R.string.browse_multi_select_title).format(2), actionMode(a)!!.title.toString())
        // Adding the selection to the playlist also ends multi-select.
        actionMode(a)!!.menu.performIdentifierAction(R.id.browse_action_add_playlist, 0)
        assertEquals(setOf(blue, green), Util.readPlaylist(app).wallpapers.map { it.filepath }.toSet())
        assertNull(actionMode(a))

        menu(a, "Plain Blue").tap(R.id.btnSelect)
        menu(a, "Plain Green").tap(R.id.btnSelect)
        actionMode(a)!!.menu.performIdentifierAction(R.id.browse_action_delete_selected, 0)
        // The confirm dialog names the count, 2; confirming deletes both, which empties the grid
        // since nothing else is shown.
        assertEquals(app.getString(R.string.dialog_download_prompt_delete_selected).format(2), dialogTitle())
        yes()
        assertEquals(listOf<String>(), titles(a))
        assertNull(actionMode(a))
    }

    @Test
    fun fileDetailsShowTheWallpaperAndSurviveRotation() {
        val file = received("d.mpkg", "Dunes")
        val a = browse()
        menu(a, "Dunes").tap(R.id.btnFileDetails)
        // recreate rebuilds the details activity as a rotation would, so the values must survive
        // it.
        val details = Robolectric.buildActivity(FileDetailsActivity::class.java, shadowOf(a).nextStartedActivity).setup().recreate()
        val fragment = details.get().supportFragmentManager.findFragmentById(R.id.details) as PreferenceFragmentCompat
        val shown = listOf("file_details_filetitle", "file_details_filename", "file_details_filesize").map { fragment.findPreference<Preference>(it)!!.summary.toString() }
        assertEquals(listOf("Dunes", "d.mpkg", Formatter.formatShortFileSize(app, file.length())), shown)
        // The fps row is hidden for this package.
        assertFalse(fragment.findPreference<Preference>("file_details_fps")!!.isVisible)
    }

    @Test
    fun shareLinkNeedsAWorkshopUrlAndShareFileAPackageNotOfficial() {
        forgetFileProviderRoots()
        // The extra text adds a workshopurl field to the package's metadata.
        received("s.mpkg", "Shared", extra = ",\"workshopurl\":\"https://example.com/?id=7\"")
        val a = browse()
        val official = menu(a, "Plain Blue")
        // Official wallpapers offer neither share item.
        assertNull(official.findViewById(R.id.itemShareLink))
        assertNull(official.findViewById(R.id.itemShareFile))
        official.dismiss()

        menu(a, "Shared").tap(R.id.btnShareLink)
        assertEquals("https://example.com/?id=7", chosen(a).getStringExtra(Intent.EXTRA_TEXT))
        menu(a, "Shared").tap(R.id.btnShareFile)
        // The shared file is given as a content Uri under the app's provider, keeping its
        // downloads path.
        assertEquals(Uri.parse("content://io.wallpaperengine.weclient/downloads/s.mpkg"), chosen(a).getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun deleteHidesOfficialForgetsLocalAndRemovesPackageWithItsCache() {
        val pkg = received("d.mpkg", "Dunes")
        // A folder named after the package's base name, which deletion must remove along with it.
        val cache = File(app.filesDir, "d").apply { mkdirs(); resolve("c").writeText("c") }
        local("Clip.mp4")
        val a = browse()
        for (title in listOf("Plain Blue", "Clip", "Dunes")) {
            menu(a, title).tap(R.id.btnDelete)
            yes()
        }
        assertEquals(listOf("Plain Green"), titles(a))
        // Deleting an official wallpaper only blacklists it, leaving Plain Green.
        assertEquals(listOf(blue), Util.readOfficialBlacklist(app))
        assertTrue(Util.readLocalWallpapers(app).isEmpty())
        assertFalse(pkg.exists() || cache.exists())
    }

    @Test
    fun powerSavingIndicatorShowsAndItsDialogLeadsToSettings() {
        val a = browse()
        val status = a.findViewById<View>(R.id.tvPowerSavingStatus)
        assertEquals(View.GONE, status.visibility)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        // The shadow's power-save flag takes effect only once the change broadcast reaches the
        // activity.
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED).setPackage(app.packageName))
        idle()
        assertEquals(View.VISIBLE, status.visibility)

        status.performClick()
        assertEquals(app.getString(R.string.dialog_browse_power_saving_title), dialogTitle())
        // The negative button leads to the general settings screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(GeneralSettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
