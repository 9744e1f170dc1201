package io.wallpaperengine.wrapper

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.wallpaperengine.weclient.BrowseActivity
import io.wallpaperengine.weclient.FileDetailsActivity
import io.wallpaperengine.weclient.R
import io.wallpaperengine.weclient.ui.WallpaperViewModel
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SceneLibTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A package: project.json, and a video stored uncompressed if given. */
    private fun zip(project: String, video: ByteArray? = null): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("project.json"))
            zip.write(project.toByteArray())
            if (video != null) {
                // A stored entry keeps the video bytes unchanged and in one run, so they can be
                // read by offset; ZipOutputStream needs size and crc set beforehand for STORED.
                zip.putNextEntry(ZipEntry("v.mp4").apply { method = ZipEntry.STORED; size = video.size.toLong(); crc = CRC32().apply { update(video) }.value })
                zip.write(video)
            }
        }
        return bytes.toByteArray()
    }

    private fun pkg(path: String, project: String, video: ByteArray? = null): String {
        File(app.filesDir, path).apply { parentFile!!.mkdirs() }.writeBytes(zip(project, video))
        return path
    }

    private fun wallpapers(activity: BrowseActivity) = ViewModelProvider(activity)[WallpaperViewModel::class.java].wallpapers.value!!

    /** Opens a package the way a file manager hands one to the app. */
    private fun openPackage(name: String, version: String): BrowseActivity {
        val uri = Uri.parse("content://files/$name")
        // The stream supplies the package; the cursor answers the display-name query with the file
        // name.
        shadowOf(app.contentResolver).registerInputStream(uri, zip("""{"version":"$version","title":"Sea","type":"scene"}""").inputStream())
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            // Every column resolves to index 0, and getString returns the name for it.
            override fun getColumnIndex(column: String) = 0
            override fun getString(index: Int) = name
            override fun close() {}
        })
        // create() alone is enough, since the import checks below already hold after it.
        return Robolectric.buildActivity(BrowseActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create().get()
    }

    @Test
    fun openedPackageIsImportedOnlyInThisVersion() {
        Util.storeBoolean(app, "hasShownTosAlert", true)
        // PKGM0020 is accepted and saved under downloads/ with the opened file's name.
        assertEquals("Sea", wallpapers(openPackage("sea.mpkg", "PKGM0020")).single { it.filePath == "downloads/sea.mpkg" }.title)

        // PKGM0019 is refused: nothing is written and a dialog names the file.
        openPackage("old.mpkg", "PKGM0019")
        assertFalse(File(app.filesDir, "downloads/old.mpkg").exists())
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(app.getString(R.string.browse_pc_wrong_version).format("old.mpkg"), message.toString())
    }

    @Test
    fun hiddenOfficialWallpaperIsLeftOut() {
        Util.storeOfficialBlacklist(app, arrayListOf("official/plain_blue.mpkg"))
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).create().get()
        assertEquals(listOf("Plain Green"), wallpapers(activity).filter { it.isOfficial }.map { it.title })
    }

    @Test
    fun fileDetailsShowTypeResolutionAndWorkshopId() {
        // The workshop id is taken from the id query parameter of workshopurl, here 42.
        val path = pkg("downloads/d.mpkg", """{"version":"PKGM0020","title":"D","type":"scene","width":1080,"height":1920,"workshopurl":"https://example.com/?id=42"}""")
        val wallpaper = WallpaperInfoSparse().apply { title = "D"; filePath = path }
        val intent = Intent(app, FileDetailsActivity::class.java).putExtra("selectedWallpaper", wallpaper)
        val activity = Robolectric.buildActivity(FileDetailsActivity::class.java, intent).setup().get()
        val details = activity.supportFragmentManager.findFragmentById(R.id.details) as PreferenceFragmentCompat
        val summaries = listOf("file_details_type", "file_details_resolution", "file_details_workshop_id").map { details.findPreference<Preference>(it)!!.summary.toString() }
        assertEquals(listOf(app.getString(R.string.file_details_type_scene), "1080 x 1920", "42"), summaries)
    }

    @Test
    fun videoIsReadFromItsRangeOfThePackage() {
        // Counting bytes, so a read shifted by a few bytes fails the comparison.
        val video = ByteArray(300) { it.toByte() }
        val path = pkg("downloads/v.mpkg", """{"version":"PKGM0020","type":"video","file":"v.mp4"}""", video)
        // Offset range of v.mp4 within the package; !! fails if none is found.
        val range = SceneLib().apply { initLibrary(app) }.getWallpaperFileVirtualOffset(path)!!
        val source = Util.getMPKGVideoReader(RandomAccessFile(File(app.filesDir, path), "r"), range)
        val read = ByteArray(300)
        // The reader's size equals the stored video's 300 bytes, not the package size.
        assertEquals(300L, source.size)
        assertEquals(300, source.readAt(0, read, 0, 300))
        assertArrayEquals(video, read)
    }
}
