/*
 * Drives BrowseActivity's import tab under Robolectric, feeding it files through the PickedFiles
 * content provider registered under the "picked" authority. PickedFiles.put writes bytes into the
 * app's cache directory and returns a content URI for them, and mpkg builds zip packages holding a
 * project.json and a preview image to serve that way. Each picker test opens the tab with
 * importTab, answers the document picker through pick, then checks what was stored, copied into
 * downloads, listed in the view model or shown in a dialog or snackbar. pick relies on the
 * controller that importTab stores, so importTab must run first.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A document provider for the tests: content://picked/NAME serves cacheDir/NAME with its name and type. */
class PickedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * The type comes from the extension alone: Photo.png gives image/png and Clip.mp4 gives
     * video/mp4, while sea.mpkg or scene.pkg fall through to application/octet-stream.
     */
    override fun getType(uri: Uri) = when (file(uri).extension) { "png" -> "image/png"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }
    /**
     * Ignores projection, selection and sort order, and answers every query with one row holding
     * only DISPLAY_NAME, taken from the URI; the name comes back even when no file was written.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the file read-only whatever mode is asked for; when put got null no file exists, so
     * ParcelFileDescriptor.open throws FileNotFoundException and the read fails.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The provider only serves reads; insert, update and delete change nothing.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        /** Puts [bytes] where the provider serves them as [name]; null leaves the name unreadable. */
        fun put(name: String, bytes: ByteArray?): Uri {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            // With null bytes nothing is written, which leaves the display name queryable but the
            // content unopenable.
            bytes?.let { File(RuntimeEnvironment.getApplication().cacheDir, name).writeBytes(it) }
            return Uri.parse("content://picked/$name")
        }

        /** A wallpaper package of the SceneLib stand-in's format, with a preview image. */
        fun mpkg(title: String, version: String = "PKGM0020", extra: String = ""): ByteArray {
            // [extra] is spliced in just before the closing brace of project.json, so it has to
            // begin with a comma, as in ,"x":1.
            val out = ByteArrayOutputStream()
            // use closes the ZipOutputStream, which writes the archive's central directory;
            // reading the bytes out before that would give an incomplete zip.
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("project.json"))
                zip.write("""{"version":"$version","title":"$title","type":"scene","preview":"p.png","width":8,"height":8$extra}""".toByteArray())
                zip.putNextEntry(ZipEntry("p.png"))
                // Compresses a blank 8 by 8 bitmap straight into the p.png entry that project.json
                // names as its preview.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
            }
            return out.toByteArray()
        }
    }
}

/**
 * Each test builds a fresh BrowseActivity; setUp first stores hasShownTosAlert as true and grants
 * the notification permission.
 */
@RunWith(RobolectricTestRunner::class)
class ImportFileTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<BrowseActivity>

    @Before
    fun setUp() {
        Util.storeBoolean(app, "hasShownTosAlert", true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Runs the main-looper tasks due within one simulated second, so posted work and short delays
     * finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Casts the most recent dialog to AlertDialog; callers rely on the step just taken having
     * opened one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * setup takes the activity through create, start and resume; selecting the import item in the
     * bottom navigation then shows the tab whose buttons the tests click.
     */
    private fun importTab(): BrowseActivity {
        controller = Robolectric.buildActivity(BrowseActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_import
        idle()
        return controller.get()
    }

    /** Taps "import", goes through the first-time notice, answers the document picker with [uris] and returns. */
    private fun pick(a: BrowseActivity, vararg uris: Uri) {
        a.findViewById<View>(R.id.btImportLocally).performClick()
        // The notice appears only while hasShownExtendedStorageAlert isn't stored, so only the
        // first pick in a test confirms it with the positive button.
        if (!Util.getStoredBoolean(app, "hasShownExtendedStorageAlert")) dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // The first URI starts the ClipData and the rest are added as items in order; at least one
        // URI is needed, since uris[0] is read.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Pausing and resuming takes the activity through the same steps as coming back from the
        // picker, before the looper is idled.
        controller.pause().resume()
        idle()
    }

    /**
     * Reads the selectedWallpaper extra of the next started activity; for picked media its
     * filePath holds the content URI string, and for packages the path under downloads.
     */
    private fun previewed(a: BrowseActivity) =
        (shadowOf(a).nextStartedActivity.getSerializableExtra("selectedWallpaper") as WallpaperInfoSparse).filePath

    private fun titles(a: BrowseActivity) = a.wallpaperViewModel.wallpapers.value!!.map { it.title }

    @Test
    fun pickedImagesAndVideosAreKeptByUriPackagesCopiedAndTheFirstPreviewed() {
        val photo = PickedFiles.put("Photo.png", byteArrayOf(1))
        val clip = PickedFiles.put("Clip.mp4", byteArrayOf(2))
        val sea = PickedFiles.put("sea.mpkg", PickedFiles.mpkg("Sea"))
        val a = importTab()
        pick(a, photo, clip, sea)

        // Images and videos are stored by URI in pick order and the package isn't; instead it is
        // copied to filesDir/downloads. Media titles are the display names without extension, and
        // Sea comes from project.json.
        assertEquals(listOf(photo, clip).map { it.toString() }, Util.readLocalWallpapers(app).map { it.uri })
        assertTrue(File(app.filesDir, "downloads/sea.mpkg").isFile)
        assertTrue(titles(a).containsAll(listOf("Photo", "Clip", "Sea")))
        // After an import the bottom navigation moves to the browse tab, and the first picked
        // item, Photo, is opened for preview.
        assertEquals(R.id.navigation_browse, a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertEquals(photo.toString(), previewed(a))
    }

    @Test
    fun failedImportsTellWhy() {
        val a = importTab()
        pick(a, PickedFiles.put("scene.pkg", byteArrayOf(1)))
        // A .pkg file is refused, with its file name filled into the message.
        assertEquals(app.getString(R.string.dialog_import_pkg_failed_message).format("scene.pkg"), message())

        pick(a, PickedFiles.put("old.mpkg", PickedFiles.mpkg("Old", "PKGM0019")))
        // A package whose project.json version is PKGM0019 instead of the default PKGM0020 gets
        // the wrong-version message and an update-help negative button, and nothing is copied
        // under downloads.
        assertEquals(app.getString(R.string.browse_pc_wrong_version).format("old.mpkg"), message())
        assertEquals(app.getString(R.string.browse_pc_wrong_version_update_help), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertFalse(File(app.filesDir, "downloads/old.mpkg").exists())

        // A file that can't be read ends in a snackbar
        pick(a, PickedFiles.put("gone.mpkg", null))
        val snack = a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.dialog_import_error_message).format("gone.mpkg"), snack.text.toString())
        // The refused package was never added to the list.
        assertFalse(titles(a).contains("Old"))
    }

    @Test
    fun packageSentWithViewIntentIsImportedAndPreviewed() {
        val uri = PickedFiles.put("sea.mpkg", PickedFiles.mpkg("Sea"))
        // Launching with ACTION_VIEW on the package URI imports it during setup, with no picker;
        // the stored filePath is relative to filesDir.
        val a = Robolectric.buildActivity(BrowseActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        assertEquals("Sea", a.wallpaperViewModel.wallpapers.value!!.single { it.filePath == "downloads/sea.mpkg" }.title)
        assertEquals("downloads/sea.mpkg", previewed(a))
    }

    @Test
    fun workshopHintShowsItsDialogAndLink() {
        val a = importTab()
        a.findViewById<View>(R.id.btImportWorkshophint).performClick()
        // The hint opens a dialog whose info button starts an ACTION_VIEW intent.
        assertEquals(app.getString(R.string.dialog_workshop_info_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog().findViewById<View>(R.id.btnInfo)!!.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun downloadFromPcOpensThePcList() {
        val a = importTab()
        a.findViewById<View>(R.id.btDownloadFromPC).performClick()
        assertEquals(DiscoverDevicesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
