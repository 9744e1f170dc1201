package io.wallpaperengine.weclient

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.weutil.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: GeneralSettingsActivity

    /**
     * Runs everything already due on the main looper without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the general settings from the browse screen's menu, as a user does. */
    private fun open(): PreferenceFragmentCompat {
        Util.storeBoolean(app, "hasShownTosAlert", true)
        val browse = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        shadowOf(browse).clickMenuItem(R.id.browse_action_settings)
        // Builds the settings activity from the intent the menu click started.
        activity = Robolectric.buildActivity(GeneralSettingsActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.click(key: String) {
        findPreference<Preference>(key)!!.performClick()
        idle()
    }

    private fun started() = shadowOf(activity).nextStartedActivity

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun switchesAndFpsAreReadByTheWallpaperAndLinksOpen() {
        val f = open()
        val fps = f.findPreference<SeekBarPreference>("general_fps")!!
        assertEquals(10, fps.min)
        assertEquals(60, fps.max)
        fps.value = 45
        // Each click toggles a switch; the assertions below show all three start switched on.
        for (key in listOf("general_power_save", "general_auto_connect", "general_touch_input")) f.click(key)
        val general = Util.readGeneralSettings(app)
        assertEquals(45, general.maxFps)
        assertFalse(general.powerSavingEnabled)
        assertFalse(general.touchInputEnabled)
        // Defaults to true here, so false can only come from the stored toggle.
        assertFalse(Util.readGeneralSettingsBoolean(app, "general_auto_connect", true))

        assertEquals("Version 2.8.8", f.findPreference<Preference>("version")!!.title)
        f.click("homepage")
        assertEquals(Uri.parse("https://www.app.example"), started().data)
    }

    @Test
    fun errorLogIsExportedOnlyWhenLoggingProducedAFile() {
        forgetFileProviderRoots()
        val f = open()
        val export = f.findPreference<Preference>("exportErrors")!!
        // Export stays disabled until error logging is switched on.
        assertFalse(export.isEnabled)
        f.click("general_log_errors")
        assertTrue(export.isEnabled)

        // With no log file written yet, a message dialog appears instead of a share chooser.
        f.click("exportErrors")
        assertEquals(app.getString(R.string.general_settings_export_log_no_file),
            latestAlert().findViewById<TextView>(android.R.id.message)!!.text)

        // Logging to file now, so this line lands in the exported file and ends with ": failure".
        Util.setLogToFile(app, true)
        Util.log("failure")
        f.click("exportErrors")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().endsWith(": failure\n"))
    }

    @Test
    fun cacheSizeIsShownAndClearEmptiesBothFolders() {
        // Both the shader blobs and everything under cache count toward the summary: 3000 + 2000 =
        // 5000 bytes.
        val shaders = File(app.filesDir, "assets/shaders/blobsGES3").apply { mkdirs() }
        val cache = File(app.filesDir, "cache/sub").apply { mkdirs() }
        File(shaders, "a").writeBytes(ByteArray(3000))
        File(cache, "b").writeBytes(ByteArray(2000))
        val f = open()
        val clear = f.findPreference<Preference>("clearShaderCache")!!
        assertEquals(Formatter.formatShortFileSize(app, 5000), clear.summary)
        f.click("clearShaderCache")
        assertEquals(Formatter.formatShortFileSize(app, 0), clear.summary)
        // The folders themselves are deleted, not just emptied.
        assertFalse(shaders.exists() || File(app.filesDir, "cache").exists())
    }

    /** Answers yes in the dialog of [key]; the app then restarts, whose process exit is held back here. */
    private fun confirmAndRestart(f: PreferenceFragmentCompat, key: String) {
        f.click(key)
        // Allows every permission check, including the setSecurityManager calls themselves, but
        // turns exit into an exception carrying the status.
        val exits = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(exits)
        try {
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The exit runs from posted work, so it shows up while idling; status 0 is expected.
            assertEquals("exit 0", runCatching { idle() }.exceptionOrNull()?.message)
        } finally {
            // Removed in finally so later tests run without it even if the assertion fails.
            System.setSecurityManager(null)
        }
        // Before exiting, the restart launches the browse screen and finishes settings.
        assertEquals(BrowseActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restoreOfficialAndClearPairedPcsEmptyTheirListsAndRestart() {
        val f = open()
        Util.storeOfficialBlacklist(app, arrayListOf("official/plain_blue.mpkg"))
        Util.storePairings(app, hashMapOf("guid" to PairedServer().apply { pin = "AB12" }))
        confirmAndRestart(f, "restore_official")
        assertEquals(listOf<String>(), Util.readOfficialBlacklist(app))
        // Restoring official wallpapers leaves pairings untouched; only the second dialog clears
        // them.
        assertEquals(1, Util.readPairings(app).size)
        confirmAndRestart(f, "clear_paired_computers")
        assertEquals(0, Util.readPairings(app).size)
    }

    @Test
    fun legalPagesShowTheirAssetPage() {
        val f = open()
        for ((key, page) in listOf("tosPage" to "html/tos_hans.html", "thirdpartyNotices" to "html/thirdpartynotices.html")) {
            f.click(key)
            val legal = Robolectric.buildActivity(LegalActivity::class.java, started()).setup().get()
            val html = shadowOf(legal.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
            assertEquals(app.assets.open(page).reader().readText(), html)
            assertEquals(if (key == "tosPage") app.getString(R.string.dialog_prompt_btn_tos) else app.getString(R.string.general_settings_thirdparty), legal.title)
        }
    }
}
