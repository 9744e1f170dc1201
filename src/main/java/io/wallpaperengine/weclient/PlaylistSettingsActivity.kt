/*
 * Hosts the playlist preference fragment and, each time the screen stops, asks the running
 * wallpaper service to reload playlist settings. The fragment shows the duration entry only for
 * the "random" and "sorted" modes. It edits that duration in minutes through a 24-hour time
 * picker. It also guards switching to "dayOfWeek" when the playlist holds more than seven
 * wallpapers.
 */
package io.wallpaperengine.weclient

import android.app.TimePickerDialog
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.wallpaperengine.weutil.Util
import kotlin.math.max

/**
 * Extra playlist settings.
 */
class PlaylistSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        Util.applyEdgeToEdgeInsets(this, findViewById(R.id.root), 7)

        title = getString(R.string.playlist_settings)

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the one already there.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        // Sent on every stop, whether or not anything changed; nothing is sent when no service
        // instance exists.
        WEWallpaperService.getInstance()?.requestPlaylistSettingsChanged()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_right_return, R.anim.slide_out_left_return)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.playlist_settings, rootKey)
            val modeList = preferenceScreen.findPreference<ListPreference>("playlist_mode")!!
            val durationPref = preferenceScreen.findPreference<Preference>("playlist_duration")!!

            // Read once for the first summary, then again on each click so the picker opens at the
            // last stored value.
            var durationMinutes = Util.getStoredInt(requireContext(), "playlist_duration", WallpaperProperties.PLAYLIST_DEFAULT_DURATION)

            durationPref.summary = Util.createDurationSummary(durationMinutes)
            durationPref.setOnPreferenceClickListener {
                durationMinutes = Util.getStoredInt(requireContext(), "playlist_duration", WallpaperProperties.PLAYLIST_DEFAULT_DURATION)
                // Hours and minutes encode a duration: 90 stored minutes opens at 1:30, and
                // picking 0:00 stores 1 because of the max.
                val dialog = TimePickerDialog(requireContext(), { _, hourOfDay, minute ->
                    val total = max(1, hourOfDay * 60 + minute)
                    durationPref.summary = Util.createDurationSummary(total)
                    Util.storeInt(requireContext(), "playlist_duration", total)
                }, durationMinutes / 60, durationMinutes % 60, true)
                dialog.setTitle(getString(R.string.playlist_duration_title))
                dialog.show()
                true
            }

            // An unset mode reads as an empty string, which hides the duration entry.
            durationPref.isVisible = shouldShowDuration(Util.readGeneralSettingsString(
                requireContext(), "playlist_mode", ""))

            modeList.setOnPreferenceChangeListener { _, newValue ->
                val mode = newValue as String
                durationPref.isVisible = shouldShowDuration(mode)
                // Over seven wallpapers, "yes" cuts the list to its first seven, while "no" or
                // cancelling puts the mode back to "random".
                if (mode == "dayOfWeek") {
                    val data = Util.readPlaylist(requireContext())
                    if (data.wallpapers.size > 7) {
                        AlertDialog.Builder(requireContext())
                            .setMessage(getString(R.string.playlist_cannot_change_day_of_week_message))
                            .setCancelable(true)
                            // Setting the value in code skips this listener, so the duration is
                            // shown here for random. The no button cancels too.
                            .setOnCancelListener {
                                modeList.value = "random"
                                durationPref.isVisible = shouldShowDuration("random")
                            }
                            .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                                modeList.value = "random"
                                dialog.cancel()
                            }
                            .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { dialog, _ ->
                                while (data.wallpapers.size > 7) {
                                    // Always removes index 7 until seven remain; with 10
                                    // wallpapers it runs three times and keeps entries 0 to 6.
                                    data.wallpapers.removeAt(7)
                                }
                                Util.storePlaylist(requireContext(), data)
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                    }
                }
                // Accepts the new mode at once, so "dayOfWeek" is stored even while the dialog is
                // still open.
                true
            }
        }

        private fun shouldShowDuration(mode: String): Boolean {
            return mode == "random" || mode == "sorted"
        }
    }
}
