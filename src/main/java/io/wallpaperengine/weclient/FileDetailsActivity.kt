/*
 * Shows a read-only details screen for one wallpaper. The activity takes a WallpaperInfoSparse
 * from its saved state or launching intent, initialises a SceneLib, and on a fresh start hosts a
 * preference fragment, passing the same wallpaper through the fragment's arguments. The fragment
 * works out the file size, asks SceneLib and Util for workshop URL, type, resolution and FPS, and
 * then fills in or hides preference rows from those answers. The fragment reads the activity's
 * sceneLib, so the activity must have initialised it before the fragment is created.
 */
package io.wallpaperengine.weclient

import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.wrapper.SceneLib
import java.io.File

class FileDetailsActivity : AppCompatActivity() {
    private lateinit var selectedWallpaper: WallpaperInfoSparse

    private lateinit var sceneLib: SceneLib

    override fun onCreate(savedInstanceState: Bundle?) {
        // SceneLib is set up before super.onCreate because a fragment restored inside
        // super.onCreate reaches this lateinit field from onCreatePreferences; setting it up later
        // would make that access throw.
        sceneLib = SceneLib()
        sceneLib.initLibrary(this)
        super.onCreate(savedInstanceState)

        // Saved state wins over the intent so a recreated activity keeps showing the same
        // wallpaper; either cast throws if the value under that key is missing or of another type.
        selectedWallpaper = if (savedInstanceState != null) {
            savedInstanceState.getSerializable("selectedWallpaper") as WallpaperInfoSparse
        } else {
            intent.getSerializableExtra("selectedWallpaper") as WallpaperInfoSparse
        }

        enableEdgeToEdge()
        setContentView(R.layout.activity_file_details)
        Util.applyEdgeToEdgeInsets(this, findViewById<View>(R.id.root), 7)

        // Set page title
        title = String.format(getString(R.string.file_details_title), selectedWallpaper.title)

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing fragment with its arguments.
        if (savedInstanceState == null) {
            val fragment = DetailsFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("selectedWallpaper", selectedWallpaper)
            }

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.details, fragment)
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreate reads back on recreation.
        outState.putSerializable("selectedWallpaper", selectedWallpaper)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is handled exactly like a back press.
        onBackPressed()
        return true
    }


    /**
     * Fills a preference list from the wallpaper passed in its arguments, hiding rows that don't
     * apply to that wallpaper or for which no value could be found.
     */
    class DetailsFragment : PreferenceFragmentCompat() {
        private lateinit var selectedWallpaper: WallpaperInfoSparse

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.file_details_list, rootKey)
            selectedWallpaper = arguments?.getSerializable("selectedWallpaper") as WallpaperInfoSparse

            // Borrows the activity's SceneLib, which onCreate initialises before this fragment is
            // added or restored, instead of creating and initialising a second one.
            val sceneLib = (requireActivity() as FileDetailsActivity).sceneLib
            val fileSize = if (selectedWallpaper.isLocal) {
                val fileUri : Uri = Uri.parse(selectedWallpaper.filePath)
                val fileDescriptor = runCatching {
                    requireActivity().contentResolver.openAssetFileDescriptor(fileUri, "r")
                }.getOrNull()

                // A local file is a content Uri rather than a path, so its size is read from the
                // opened descriptor; if opening throws or returns null the size falls back to 0
                // rather than failing the screen. The descriptor is closed once its length is read.
                fileDescriptor?.use { it.length } ?: 0L
            } else {
                val fileDirPath = requireActivity().filesDir.absolutePath
                // A non-local wallpaper's filePath is relative to the app's files directory;
                // File.length gives 0 if that file does not exist.
                val filePath = "$fileDirPath/${selectedWallpaper.filePath}"
                val file = File(filePath)
                file.length()
            }

            // Fetch File Detail Preferences
            val fileDetailsTitle : Preference = preferenceScreen.findPreference("file_details_filetitle")!!
            val fileDetailsFilename : Preference = preferenceScreen.findPreference("file_details_filename")!!
            val fileDetailsFileSize : Preference = preferenceScreen.findPreference("file_details_filesize")!!
            val fileDetailsWorkshopId : Preference = preferenceScreen.findPreference("file_details_workshop_id")!!
            val fileDetailsFileType : Preference = preferenceScreen.findPreference("file_details_type")!!
            val fileDetailsFileResolution : Preference = preferenceScreen.findPreference("file_details_resolution")!!
            val fileDetailsFileFps : Preference = preferenceScreen.findPreference("file_details_fps")!!

            // The same filePath is passed to SceneLib for both local and non-local wallpapers.
            val workshopUrl = sceneLib.getWallpaperProjectString(selectedWallpaper.filePath, "workshopurl")
            val fileType = Util.getWallpaperType(requireContext(), sceneLib, selectedWallpaper)
            val fileResolution = Util.getWallpaperResolution(requireContext(), sceneLib, selectedWallpaper)

            // Official wallpapers hide filename, size and workshop ID; local ones hide only the
            // workshop ID; a missing workshop URL hides it as well.
            if (selectedWallpaper.isOfficial) {
                fileDetailsFilename.isVisible = false
                fileDetailsFileSize.isVisible = false
                fileDetailsWorkshopId.isVisible = false
            }

            if (selectedWallpaper.isLocal) {
                fileDetailsWorkshopId.isVisible = false
            }

            if (workshopUrl == null) {
                fileDetailsWorkshopId.isVisible = false
            } else {
                // Backslashes become slashes and "id=" becomes a separator so the ID ends up as
                // the last segment, for example "...filedetails/?id=123" becomes
                // "...filedetails/?/123", giving "123".
                val workshopParts = workshopUrl.replace('\\', '/').replace("id=", "/").split("/")
                if (workshopParts.isNotEmpty()) {
                    fileDetailsWorkshopId.summary = workshopParts.last()
                }
            }

            // Show FPS only if Type is Video
            fileDetailsFileFps.isVisible = fileType == "Video"

            // Parse File Type
            if (fileType == null) {
                fileDetailsFileType.isVisible = false
            } else {
                when (fileType) {
                    "Image" -> fileDetailsFileType.summary = getString(R.string.file_details_type_image)
                    "Scene" -> fileDetailsFileType.summary = getString(R.string.file_details_type_scene)
                    "Video" -> {
                        fileDetailsFileType.summary = getString(R.string.file_details_type_video)
                        // FPS is looked up only for video wallpapers, the one type whose FPS row
                        // stays visible.
                        val fps = Util.getWallpaperFPS(requireContext(), sceneLib, selectedWallpaper.filePath)
                        fileDetailsFileFps.summary = fps.toString()
                    }
                    else -> fileDetailsFileType.summary = getString(R.string.file_details_type_unknown)
                }
            }

            // Parse File Resolution
            if (fileResolution == null) {
                fileDetailsFileResolution.isVisible = false
            } else {
                // For example, x = 1920 and y = 1080 shows "1920 x 1080".
                fileDetailsFileResolution.summary = "${fileResolution.x} x ${fileResolution.y}"
            }

            // Filename is the last path segment
            val filename = selectedWallpaper.filePath.replace('\\', '/').let { path ->
                path.split("/").run {
                    // For example, "dir\sub\scene.pkg" becomes "dir/sub/scene.pkg" and yields
                    // "scene.pkg".
                    if (isNotEmpty()) last() else path
                }
            }

            // Regular preferences
            fileDetailsTitle.summary = selectedWallpaper.title
            fileDetailsFilename.summary = filename
            // A size of 0, from an unreadable local descriptor or a missing file, is shown as a
            // zero size rather than hiding the row.
            fileDetailsFileSize.summary = Formatter.formatShortFileSize(context, fileSize)
        }
    }
}
