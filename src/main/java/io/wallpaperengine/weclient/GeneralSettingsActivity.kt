/*
 * Hosts the general settings screen. The activity adds a nested preference fragment on first
 * creation, and on stop it asks the running wallpaper service, if there is one, to reapply general
 * properties. The fragment wires each preference from the general settings XML to a handler. It
 * bounds the frame-rate slider by the display refresh rate and opens legal pages and web pages. It
 * offers confirm dialogs that reset the stored blacklist or pairings and then end the process. It
 * enables log export to follow the error-logging switch, shares the log through a FileProvider,
 * and shows and clears the size of the shader blob and cache folders.
 */
package io.wallpaperengine.weclient

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.weutil.Util
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.math.roundToInt

/**
 * A sub activity for app general settings
 */
class GeneralSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        Util.applyEdgeToEdgeInsets(this, findViewById(R.id.root), 7)

        title = getString(R.string.general_settings)

        // Replaces only on first creation: after a configuration change the fragment manager
        // restores the existing fragment, and a second replace would throw that fragment and its
        // state away.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()

        // Runs whenever this screen leaves the foreground, so changes made here reach the
        // wallpaper; the safe call skips it when no service instance exists.
        WEWallpaperService.instance?.requestWallpaperApplyGeneralProperties()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the return slide animation after the default back handling finishes the activity.
        overridePendingTransition(R.anim.slide_in_right_return, R.anim.slide_out_left_return)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the action bar up arrow through back handling so it gets the same return
        // animation.
        onBackPressed()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Starts the browse activity in a new task, clearing activities above it, and finishes
         * this one. It then ends the process with exit code 0, so this call never returns.
         */
        private fun restartApp() {
            val intent = Intent(context, BrowseActivity::class.java)
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            val activity = requireActivity()
            activity.startActivity(intent)
            activity.finish()
            Runtime.getRuntime().exit(0)
        }

        /**
         * Sums file lengths recursively. A path that is not a directory, including a missing one,
         * counts as 0, and so does a directory that cannot be listed, so an absent folder shows as
         * zero bytes.
         */
        private fun getFolderSize(folder: File): Long {
            if (!folder.isDirectory) return 0
            val files = folder.listFiles() ?: return 0
            var sum: Long = 0
            for (file in files) {
                sum += if (file.isFile) {
                    file.length()
                } else {
                    getFolderSize(file)
                }
            }
            return sum
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.general_settings, rootKey)

            val seekbar = findPreference<SeekBarPreference>("general_fps")!!

            // Stays 60 if reading the refresh rate throws, for example when a display is null and
            // the non-null assertion fails.
            var maxFPS = 60
            try {
                // API 30 and up reads the activity's display; older levels use the window
                // manager's default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    maxFPS = requireActivity().display!!.refreshRate.roundToInt()
                } else {
                    maxFPS = (requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay!!.refreshRate.roundToInt()
                }
            } catch (e: Throwable) {
                // skip
            }
            // Upper bound is the rounded refresh rate but never below 30: 59.94 Hz gives 60, and a
            // reported 24 Hz gives 30. The lower bound is fixed at 10.
            seekbar.max = if (maxFPS < 30) 30 else maxFPS
            seekbar.min = 10

            val thirdpartyNotices = findPreference<Preference>("thirdpartyNotices")!!
            val tosPage = findPreference<Preference>("tosPage")!!
            val privacyPage = findPreference<Preference>("privacyPage")!!
            val informationCollected = findPreference<Preference>("informationCollected")!!
            val informationShared = findPreference<Preference>("informationShared")!!
            val chinaFiling = findPreference<Preference>("chinaFiling")!!

            thirdpartyNotices.setOnPreferenceClickListener {
                startActivity(Intent(requireActivity(), LegalActivity::class.java))
                true
            }

            tosPage.setOnPreferenceClickListener {
                Util.showTosOrPP(requireActivity(), "tos")
                true
            }
            privacyPage.setOnPreferenceClickListener {
                Util.showTosOrPP(requireActivity(), "pp")
                true
            }
            // Visibility is set in code, so these entries show whatever the XML declares for them.
            informationCollected.isVisible = true
            informationCollected.setOnPreferenceClickListener {
                Util.showTosOrPP(requireActivity(), "informationCollected")
                true
            }
            informationShared.isVisible = true
            informationShared.setOnPreferenceClickListener {
                Util.showTosOrPP(requireActivity(), "informationShared")
                true
            }

            val version = findPreference<Preference>("version")!!
            // Inserts the app version string resource into the localized title format.
            version.title = String.format(getString(R.string.general_settings_version_fmt), getString(R.string._auto_app_version))

            val support = findPreference<Preference>("support")!!
            support.setOnPreferenceClickListener {
                val url = "https://help.app.example/mobile/faq.html"
                Util.openURL(requireActivity(), url)
                true
            }

            val home = findPreference<Preference>("homepage")!!
            home.setOnPreferenceClickListener {
                val url = "https://www.app.example"
                Util.openURL(requireActivity(), url)
                true
            }
            
            // Shown unconditionally; like the support and homepage entries, it hands a fixed URL
            // to Util.openURL.
            chinaFiling.isVisible = true
            chinaFiling.setOnPreferenceClickListener {
                val url = "https://beian.miit.gov.cn/"
                Util.openURL(requireActivity(), url)
                true
            }
            
            val restoreOfficial = findPreference<Preference>("restore_official")!!
            restoreOfficial.setOnPreferenceClickListener {
                // Only the positive button changes anything; No, back or an outside tap leaves the
                // stored state as it was.
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.general_settings_dialog_restore_body))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { _, _ ->
                        // clear blacklist
                        val ids: ArrayList<String> = ArrayList()
                        // Stores an empty list in place of the blacklist before ending the
                        // process.
                        Util.storeOfficialBlacklist(requireContext(), ids)
                        restartApp()
                    }
                    .create()
                    .show()
                true
            }
            
            val clearPairedComputers = findPreference<Preference>("clear_paired_computers")!!
            clearPairedComputers.setOnPreferenceClickListener {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.general_settings_dialog_clear_paired_computers))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { _, _ ->
                        // clear pairings
                        val pairings: HashMap<String, PairedServer> = HashMap()
                        // Likewise, stores an empty map in place of all pairings before ending the
                        // process.
                        Util.storePairings(requireContext(), pairings)
                        restartApp()
                    }
                    .create()
                    .show()
                true
            }
            
            // export logs
            val exportErrors = findPreference<Preference>("exportErrors")!!
            // Path of the file that the export action shares, resolved once when the preferences
            // are built.
            val logPath = requireContext().filesDir.absolutePath + "/logs/applog.txt"
            val logFile = File(logPath)

            val logErrors = findPreference<Preference>("general_log_errors")
            // Export follows the new switch value at once. Turning the switch either way deletes
            // the file at Util.logFilePath, and a failed delete is ignored.
            logErrors!!.setOnPreferenceChangeListener { preference, newValue ->
                exportErrors.isEnabled = (newValue as Boolean)
                try {
                    val f = File(Util.logFilePath)
                    if (f.exists()) f.delete()
                } catch (e: java.lang.Exception) {
                    // skip
                }
                // Returning true lets the preference library persist the new value.
                true
            }
            // Initial state comes from the stored setting, defaulting to false, because the change
            // listener fires only on later changes.
            exportErrors.isEnabled = Util.readGeneralSettingsBoolean(requireContext(), "general_log_errors", false)
            exportErrors.setOnPreferenceClickListener {
                if (logFile.isFile) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // The authority must match a FileProvider the app declares, otherwise
                    // getUriForFile throws IllegalArgumentException.
                    val logFileUri = FileProvider.getUriForFile(
                        requireContext(),
                        "io.wallpaperengine.weclient",
                        logFile
                    )
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, logFileUri)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Log")
                    val chooser = Intent.createChooser(shareIntent, null)
                    // Util gets both the chooser and the URI, so access can be granted beyond the
                    // flags set on the inner send intent.
                    Util.grantChooserUriPermissions(requireContext(), chooser, logFileUri)
                    startActivity(chooser)
                } else {
                    AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.general_settings_export_log_no_file))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.dialog_prompt_btn_close)) { dialog, _ ->
                            dialog.cancel()
                        }
                        .create()
                        .show()
                }
                true
            }

            // clear shader blobs and cache folder
            val shader = File(requireContext().filesDir.absolutePath + "/assets/shaders/blobsGES3")
            val cache = File(requireContext().filesDir.absolutePath + "/cache")
            val clearCache = findPreference<Preference>("clearShaderCache")!!
            run {
                // Measured once when the screen is built. For example, 3 MB of blobs plus 1 MB of
                // cache gives a summary of about 4 MB.
                val size = getFolderSize(shader) + getFolderSize(cache)
                clearCache.summary = Formatter.formatShortFileSize(requireContext(), size)
            }
            clearCache.setOnPreferenceClickListener {
                try {
                    // deleteRecursively reports failure by returning false rather than throwing,
                    // and the summary is set to zero without measuring the folders again.
                    shader.deleteRecursively()
                    cache.deleteRecursively()
                    clearCache.summary = Formatter.formatShortFileSize(requireContext(), 0)
                } catch (e: Throwable) {
                    // skip
                }
                true
            }

        }
    }
}
