/*
 * Builds and runs the main screen. It fills the shared wallpaper list from the native scene
 * library, the stored local media and copied packages, and loads the playlist so the view models
 * and storage stay in step. Files come in three ways: a VIEW intent in onCreate, the import
 * screen's fragment result, and the transfer service's download callback. Each of these edits the
 * list in place and then calls notifyObserver. A bound DiscoverService reports devices, and
 * DiscoverConnection auto-pairs through the bound TransferService using stored pairings. The
 * transfer service is bound only after the notification permission check and only when a pairing
 * exists.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.OpenableColumns
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import io.wallpaperengine.weclient.ui.PlaylistViewModel
import io.wallpaperengine.weclient.ui.SortMethod
import io.wallpaperengine.weclient.ui.WallpaperViewModel
import io.wallpaperengine.weclient.ui.notifyObserver
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.wedata.PlaylistDataWallpaper
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.LocalWallpaperSparse
import io.wallpaperengine.weutil.PlaylistInfoSparse
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weutil.WallpaperItemClickListener
import io.wallpaperengine.wrapper.SceneLib
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.nameWithoutExtension
import kotlin.system.exitProcess

/**
 * Also acts as the WallpaperItemClickListener for wallpaper items. A click refreshes the
 * multi-select title, and a long click opens the per-wallpaper options dialog built in
 * onWallpaperLongClick.
 */
class BrowseActivity : AppCompatActivity(), WallpaperItemClickListener {

    companion object {
        const val ACTIVITY_RESULT_IMPORT_FILE = 1;
        /**
         * Relative to filesDir. Every copied or received package path is this prefix plus a bare
         * file name. That relative string is what filePath holds and what SceneLib is given, for
         * example 'downloads/forest.mpkg'.
         */
        public const val DOWNLOAD_FOLDER = "downloads/";
    }

    /**
     * Not private, so code outside this activity can reach it. Its wallpapers value is always cast
     * to a MutableList and changed in place, and notifyObserver then tells observers about the
     * change.
     */
    lateinit var wallpaperViewModel: WallpaperViewModel
    private lateinit var playlistViewModel: PlaylistViewModel
    /**
     * The stored form of the playlist. It is rebuilt from the view model on every wallpapers or
     * dirtyState change, and onResume replaces it when the stored copy has a different entry
     * count.
     */
    private lateinit var playlistData: PlaylistData
    /**
     * Placeholder entries announced by 'beginUpload' whose bytes have not started arriving. Cancel
     * and disconnect remove them from the wallpaper list, and 'transmissionStart' removes the one
     * it replaces.
     */
    private var tempPendingWallpapers: ArrayList<WallpaperInfoSparse> = ArrayList()
    /**
     * The single entry being received now. Its progress is updated in place, and it is set back to
     * null when the last chunk arrives, on cancel and on disconnect.
     */
    private var tempWallpaperInTransmission: WallpaperInfoSparse? = null
    /**
     * Byte count from 'transmissionStart'. It is the denominator of the progress percentage
     * computed for 'transmissionContinue'.
     */
    private var totalTransmissionSize: Long = 0
    /**
     * Destination id that onResume navigates to; 0 means none. onResume always resets it, so each
     * request is applied at most once.
     */
    private var pendingNavigation: Int = 0

    private lateinit var connectionStatus: TextView
    /**
     * Index 0 is the top status view and index 1 the bottom one, as added in onCreate. The power
     * saving receiver hides index 1 in landscape.
     */
    private val powerSavingStatus: ArrayList<TextView> = ArrayList()

    /**
     * Empty means not connected. showConnectionInfo chooses its text and colors from this, and the
     * disconnect callback resets it to empty.
     */
    private var connectedComputerName: String = ""
    /**
     * Non-null exactly while the multi-select action mode is active. onCreateActionMode sets it
     * and onDestroyActionMode clears it.
     */
    private var multiSelectMode: ActionMode? = null
    /**
     * Set only while the playlist menu is inflated. On other destinations it stays null, so
     * updatePlaylistIconsVisiblity does nothing there.
     */
    private var menuItemResetDurations: MenuItem? = null
    /**
     * filePath of a wallpaper to open in preview on the next onResume. Imports set it, and
     * onResume clears it once read, even when no matching entry is found.
     */
    private var pendingPreviewFile: String? = null;

    // Wallpaper Scene Helper
    private lateinit var sceneLib: SceneLib;

    /**
     * Looks up the NavHostFragment on every call. The cast throws if that fragment is missing, so
     * callers must run after setContentView.
     */
    private fun getNavController() : NavController {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment;
        return navHostFragment.navController;
    }

    /**
     * Builds the list entry for an imported file. The title is the display name without its last
     * extension, so 'my.clip.mp4' gives 'my.clip'; a name with no dot is used whole. A name ending
     * in 'mpkg' (case-sensitive) clears isLocal and takes its title from the package when SceneLib
     * can read it, and otherwise leaves the title unset. Type is set to 'Video' in every case.
     */
    private fun createLocalWallpaper(uri: String, displayName: String, lastModified: Long) : WallpaperInfoSparse {
        val sparseWallpaper = WallpaperInfoSparse();
        sparseWallpaper.isLocal = true;
        sparseWallpaper.filePath = uri;
        sparseWallpaper.lastModifiedDate = lastModified;

        // remove extension of the display name to get the wallpaper's title
        var splitedName = displayName.split(".").toMutableList();
        if (splitedName.size > 1) {
            if (splitedName.last() == "mpkg") {
                // The wallpaper is an mpkg package, so it is not flagged as local
                sparseWallpaper.isLocal = false;

                // Best effort is made to read the wallpaper's title from the package
                val wallpaperInfo = sceneLib.getWallpaperInfoSparse(uri);
                if (wallpaperInfo != null) {
                    sparseWallpaper.title = wallpaperInfo.title;
                }
            } else {
                // Strip off the extension to get the title
                splitedName.removeAt(splitedName.lastIndex);
                sparseWallpaper.title = splitedName.joinToString(".");
            }
        } else {
            // File has no extension, so use the display name as is
            sparseWallpaper.title = displayName;
        }
        sparseWallpaper.type = "Video";
        return sparseWallpaper;
    }

    /**
     * Copies the view model's playlist into playlistData, keeping only each entry's file path and
     * duration, then saves it. Both observers registered in onCreate run this, so every
     * notifyObserver on the playlist persists it and notifies the wallpaper service. An entry
     * whose wallpaper is null makes the !! throw.
     */
    private fun rebuildPlaylistData() {
        // Cleared first so the stored list mirrors the model exactly, including removals and
        // reordering.
        playlistData.wallpapers.clear();

        val playlistWallpapers = playlistViewModel.wallpapers.value as List<PlaylistInfoSparse>;
        for (wallpaper in playlistWallpapers) {
            val playlistWallpaper = PlaylistDataWallpaper();
            playlistWallpaper.filepath = wallpaper.wallpaper!!.filePath;
            playlistWallpaper.duration = wallpaper.duration;
            playlistData.wallpapers.add(playlistWallpaper);
        }
        savePlaylist();
    }

    /**
     * The inverse of rebuildPlaylistData. It rebuilds view-model entries from playlistData by
     * matching each stored filepath against the loaded wallpaper list. Stored entries whose
     * wallpaper is no longer listed, for example deleted or blacklisted ones, are skipped, so the
     * model can be shorter than the stored data. It changes the list without notifying, and
     * callers notify when needed.
     */
    private fun rebuildPlaylistModel() {
        (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).clear();
        val wallpapers = wallpaperViewModel.wallpapers.value as List<WallpaperInfoSparse>;
        for (wallpaper in playlistData.wallpapers) {
            // Takes the first match only, so if the wallpaper list holds two entries with the same
            // path, the earlier one is used.
            val foundWallpaper = wallpapers.firstOrNull { it.filePath == wallpaper.filepath } ?: continue;
            val playlistWallpaper = PlaylistInfoSparse();
            playlistWallpaper.wallpaper = foundWallpaper;
            playlistWallpaper.duration = wallpaper.duration;
            (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).add(playlistWallpaper);
        }
    }

    /**
     * Order matters here. The transition feature is requested before super.onCreate. sceneLib and
     * the view models exist before wallpapers load. The wallpaper list is full before
     * rebuildPlaylistModel matches against it. The VIEW intent import runs after sceneLib is ready
     * so the package can be checked.
     */
    @SuppressLint("MissingInflatedId", "InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // INIT: General activity inits
        // Handle activity pre-init
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        // Handle app load
        super.onCreate(savedInstanceState)

        // Show splash screen
        installSplashScreen();

        // Draw behind the system bars
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        Util.applyEdgeToEdgeInsets(this, findViewById(R.id.nav_coordinator), 5);

        // INIT: UI
        // Link Handlers
        connectionStatus = findViewById(R.id.tvConnectionStatus);
        // The order of these two adds sets indexes 0 and 1, which the power saving receiver relies
        // on when hiding the bottom view in landscape.
        powerSavingStatus.add(findViewById(R.id.tvPowerSavingStatus));
        powerSavingStatus.add(findViewById(R.id.tvPowerSavingStatusBottom));

        // Allocate data models
        wallpaperViewModel = viewModels<WallpaperViewModel>().value
        playlistViewModel = viewModels<PlaylistViewModel>().value

        // INIT: Load Wallpapers
        // Load blacklist of wallpapers to not load
        val context = this
        // Paths of official wallpapers the user deleted. removeWallpapers adds to this stored list
        // instead of deleting files, and the filter below hides them on every launch.
        val blacklistedWallpapers = Util.readOfficialBlacklist(context);

        // Load the native library and enumerate the default wallpapers
        sceneLib = SceneLib();
        // Must be initialised before enumerateWallpapers and before any package query, including
        // the VIEW intent import further down.
        sceneLib.initLibrary(context)

        // Import official wallpapers
        val officialWallpapers = sceneLib.enumerateWallpapers().toMutableList();
        // Hides blacklisted official wallpapers before they reach the view model.
        officialWallpapers.removeIf { blacklistedWallpapers.contains(it.filePath) };
        for (wallpaper in officialWallpapers) {
            // Entries that SceneLib flags as errors stay in the list but get a localized error
            // title.
            if (wallpaper.isError) {
                wallpaper.title = getString(R.string.browse_wallpaper_title_error)
            }
        }
        // A MutableList is stored so the code below can cast the value and append local entries in
        // place, without notifying yet.
        wallpaperViewModel.wallpapers.value = officialWallpapers;

        // Import local wallpapers added from imported files
        val localWallpapers = Util.readLocalWallpapers(context);
        // Each stored local record is a content URI plus its import time. The title comes from the
        // provider's display name, read fresh on each launch.
        for (wallpaper in localWallpapers) {
            try {
                // Read the display name of the imported file
                var displayName: String;
                // The query can throw if the persisted read permission is gone. The catch below
                // then drops only this entry, and its stored record is kept.
                val cursor = contentResolver.query(Uri.parse(wallpaper.uri), null, null, null, null)
                if (cursor != null) {
                    val nameColumn =
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst()
                    // If the cursor is empty, getString throws and the surrounding catch skips
                    // just this wallpaper, once the cursor is closed.
                    displayName = try { cursor.getString(nameColumn) } finally { cursor.close() };
                } else {
                    // Used when the provider returns no cursor. It contains no dot, so
                    // createLocalWallpaper uses it as the title unchanged.
                    displayName = "<>";
                }

                // Add wallpaper
                (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).add(
                    createLocalWallpaper(
                        wallpaper.uri,
                        displayName,
                        wallpaper.lastModifiedDate
                    )
                )
            } catch (e: Throwable) {
                // Limit loss to a single file by doing this
            }
        }

        // Load playlist
        playlistData = Util.readPlaylist(context)
        // The list and dirtyState are set before the observers are attached. rebuildPlaylistModel
        // fills the list without notifying.
        playlistViewModel.wallpapers.value = ArrayList()
        playlistViewModel.dirtyState.value = 0
        rebuildPlaylistModel();
        // LiveData delivers the current value once the activity starts. rebuildPlaylistData
        // therefore runs at startup and re-saves the playlist with only the entries that matched a
        // listed wallpaper.
        playlistViewModel.wallpapers.observe(this) { rebuildPlaylistData() }
        // A change to dirtyState triggers the same rebuild and save as a change to the list
        // itself.
        playlistViewModel.dirtyState.observe(this) { rebuildPlaylistData() }

        // INIT: Navigation (required to bring up other parts of the UI)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Menus differ per destination, so every navigation change invalidates the options menu
        // and onCreateOptionsMenu rebuilds it for the new destination.
        val navController = getNavController();
        // These three destinations count as top level, so the action bar shows no up arrow on
        // them.
        val appBarConfiguration = AppBarConfiguration(setOf(
            R.id.navigation_browse, R.id.navigation_playlist, R.id.navigation_import))
        navController.addOnDestinationChangedListener { _, _, _ ->
            invalidateOptionsMenu();
        }
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // Initiate view binds
        connectionStatus.setOnClickListener {
            // Tapping the connection status opens device discovery. On success that screen can
            // return with a 'connectionSuccess' extra, which onResume handles.
            startActivity(Intent(this, DiscoverDevicesActivity::class.java), null);
        }
        // The same dialog is attached to both the top and bottom status views. Its settings button
        // opens general settings, where the 'general_power_save' setting read by the receiver
        // lives.
        for (statusField in powerSavingStatus) {
            statusField.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_browse_power_saving_title))
                    .setMessage(getString(R.string.dialog_browse_power_saving_message))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_browse_power_saving_settings)) { d, _ ->
                        d.cancel();
                        startActivity(Intent(this, GeneralSettingsActivity::class.java), ActivityOptions.makeCustomAnimation(applicationContext, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
                    }
                    .setPositiveButton(getString(android.R.string.ok)) { d, _ ->
                        d.cancel();
                    }
                    .create()
                    .show();
            }
        }

        // On newer Android, this might prompt the user for notification permission.
        if (ensurePermissionAllowed()) {
            // Permission has already been granted, so run our callback directly
            onNotificationPermissionGranted()
        }

        // Process the intent if a wallpaper file was opened
        val intent = getIntent();
        // Runs only in onCreate. onNewIntent stores a later intent but does not repeat this
        // import, so only the intent that created the activity is imported.
        if (intent != null && intent.action == "android.intent.action.VIEW") {
            if (getIntent() != null && getIntent().data != null) {
                val intentFileUri = getIntent().data!!;

                // Read its name
                val cursor: Cursor? = contentResolver.query(intentFileUri, null, null, null, null)
                // Stays empty when the name can't be read. The trim check below then skips the
                // import without any message.
                var displayName = ""
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // coerceAtLeast(0) makes a missing DISPLAY_NAME column read column 0
                            // instead of passing -1. Any exception here is swallowed and leaves
                            // the name empty.
                            displayName = cursor.getString(nameIndex.coerceAtLeast(0))
                        }
                    } catch (e: Throwable) {
                    }
                    cursor.close()
                }

                // Process it if we have a name
                if(displayName.trim().isNotEmpty()) {
                    var input: InputStream? = null
                    var output: OutputStream? = null

                    // Only the file name part is used so the copy stays inside the download folder
                    val localPath = "${DOWNLOAD_FOLDER}${File(displayName).name}";
                    // For example, the display name 'scene.mpkg' is copied to
                    // filesDir/downloads/scene.mpkg, and 'downloads/scene.mpkg' becomes the stored
                    // filePath. An existing file with that name is overwritten.
                    val destination = File("${this.filesDir.absolutePath}/${localPath}");
                    try {
                        // Allocate destination dir
                        Util.ensureDirectoriesExist(destination)

                        // Read the resource
                        input = this.contentResolver.openInputStream(intentFileUri)
                        output = FileOutputStream(destination)
                        // The whole stream is copied before any validation, because SceneLib reads
                        // the package from disk by its relative path. A null input makes the !!
                        // throw, which the catch handles like an invalid package.
                        input!!.copyTo(output)

                        // Only mpkg and bin packages of a supported version are read as wallpapers
                        var splitedName = displayName.split(".").toMutableList();
                        // The check is on the last dot segment and is case-sensitive. 'x.MPKG'
                        // counts as not a package and gets the generic failure message.
                        val isMpkg = splitedName.size > 1 && (splitedName.last() == "mpkg" || splitedName.last() == "bin");
                        // getWallpaperInfoSparse is tried only on a version-valid package.
                        // Anything else yields null and goes to the failure branch, which deletes
                        // the copy.
                        val isVersionValid = if (isMpkg) { sceneLib.isWallpaperVersionValid(localPath) } else { false };
                        val wallpaper = if (isVersionValid) { sceneLib.getWallpaperInfoSparse(localPath) } else { null };
                        if (wallpaper != null) {
                            // Update the imported wallpaper's relative filepath to point to the downloaded file
                            wallpaper.filePath = localPath;

                            // Add wallpaper
                            pendingPreviewFile = localPath;
                            (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).add(wallpaper);
                            wallpaperViewModel.wallpapers.notifyObserver()
                        } else {
                            // A package that fails the version check gets the version message and
                            // an update-help button. Everything else, including names that are not
                            // packages, gets the generic message.
                            val versionMismatch = isMpkg && !isVersionValid;
                            var reason: Int = if (versionMismatch) R.string.browse_pc_wrong_version else R.string.dialog_import_failed_message;

                            // Prompt import can not be completed due to invalid wallpaper
                            destination.delete();

                            // Show alert if unable to import package
                            showImportFailedDialog(reason, displayName, versionMismatch);
                        }
                    } catch (e: Throwable) {
                        // A failed read or copy leaves no partial file and is reported like an
                        // invalid package.
                        destination.delete();
                        showImportFailedDialog(R.string.dialog_import_failed_message, displayName, false);
                    } finally {
                        // Runs whether the copy succeeded or not; output is closed first, then
                        // input.
                        Util.closeQuietly(output)
                        Util.closeQuietly(input)
                    }
                }
            }
        }

        // Show the subtitle
        supportActionBar?.subtitle = getString(R.string.app_name_subtitle);

        // Register power saving receiver
        try {
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app or the system.
            // Registration failures are swallowed, and the unregister in onDestroy is guarded the
            // same way.
            registerReceiver(powerSavingReceiver, Util.makePowerSavingIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } catch (ex: Throwable) {
        }

        // Show the terms of service and privacy statement once
        if (!Util.getStoredBoolean(context, "hasShownTosAlert")) {
            // Show toS / PP
            val v = View.inflate(context, R.layout.alert_tos, null)
            // These two buttons open the privacy policy and terms without closing the dialog, so
            // the user still has to accept or exit.
            v.findViewById<Button>(R.id.btnPriv).setOnClickListener { Util.showTosOrPP(this, "pp") }
            v.findViewById<Button>(R.id.btnTos).setOnClickListener { Util.showTosOrPP(this, "tos") }
            // Not cancelable. Accepting stores the flag so the dialog never shows again. Exit
            // finishes the activity and ends the process, so nothing runs without acceptance.
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.dialog_tos_privacy_statement_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_prompt_btn_accept)) { d, _ ->
                    Util.storeBoolean(this, "hasShownTosAlert", true)
                    d.dismiss()
                }
                .setNegativeButton(getString(R.string.dialog_prompt_btn_exit)) { _, _ ->
                    finish()
                    exitProcess(0)
                }
                .create()
                .show()
        }

        // Listen for imported files
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment);
        // The import screen posts its file list on the nav host's child fragment manager under the
        // key 'wallpaperImport'. The listener is bound to the nav host fragment's lifecycle.
        if (navHostFragment != null) {
            val navHostFragmentManager = navHostFragment.childFragmentManager;
            if (navHostFragmentManager != null) {
                navHostFragmentManager.setFragmentResultListener(
                    "wallpaperImport",
                    navHostFragment
                ) { _, resultData ->
                    val fileList = resultData.get("list") as List<Uri>;
                    this.onWallpapersImported(fileList);
                }
            }
        }
    }

    /**
     * Shared by the VIEW intent import and onWallpapersImported.
     * getString(messageId).format(displayName) puts the file name into the message resource's
     * format placeholder.
     */
    private fun showImportFailedDialog (messageId: Int, displayName: String, versionMismatch: Boolean) {
        // Show alert if unable to import package
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.dialog_import_failed_title)
            .setMessage(getString(messageId).format(displayName))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.dialog_prompt_btn_close)) { d, _ -> d.dismiss() }

        // Only a version mismatch gets the extra button, which opens an external update help page
        // in a browser.
        if (versionMismatch) {
            dialog.setNegativeButton(getString(R.string.browse_pc_wrong_version_update_help)) { d, _ ->
                d.dismiss()
                Util.openURL(this,"https://www.product-site.example/android/")
            }
        }

        dialog.create().show()
    }

    /**
     * Shows the reset-durations item only in 'timeOfDay' playlist mode. It runs after the playlist
     * menu is inflated and on every resume, so a mode change made in settings takes effect on
     * return.
     */
    private fun updatePlaylistIconsVisiblity() {
        var playlistMode = Util.readGeneralSettingsString(this, "playlist_mode", "");
        val resetDurations = playlistMode == "timeOfDay";
        if (menuItemResetDurations != null) {
            menuItemResetDurations?.isVisible = resetDurations;
        }
    }

    /**
     * Builds the menu for the current destination. Browse gets search and sort, the playlist gets
     * its actions and the reset item, and any other destination gets an empty menu.
     * menuItemResetDurations is reset first so an item from an earlier playlist menu is never
     * changed.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Special navigation-independant menu handler
        menuItemResetDurations = null;
        when (getNavController().currentDestination?.id) {
            R.id.navigation_browse -> {
                // Load menu items
                menuInflater.inflate(R.menu.menu_browse, menu)

                // Handle search menu item specially due to it being implemented as an action view
                val searchMenuItem = menu!!.findItem(R.id.browse_action_search)
                // Search is an action view. Collapsing it clears filterText so the full list
                // returns, and each keystroke updates the filter live.
                if (searchMenuItem != null && searchMenuItem.actionView != null) {
                    searchMenuItem.setOnActionExpandListener(object:MenuItem.OnActionExpandListener {
                        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                            return true;
                        }
                        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                            wallpaperViewModel.filterText.value = ""
                            return true
                        }
                    });
                    val searchView = searchMenuItem.actionView as SearchView
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        // Submitting does nothing more, because filtering already follows every
                        // text change.
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            return true
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            wallpaperViewModel.filterText.value = newText
                            return true
                        }
                    })
                }
            }
            R.id.navigation_playlist -> {
                // Load menu items
                menuInflater.inflate(R.menu.menu_playlist, menu)
                menuItemResetDurations = menu!!.findItem(R.id.browse_action_restore_playlist_durations);
                updatePlaylistIconsVisiblity();
            }
            else -> {
                // Clear menu
                menu?.clear();
            }
        }
        return true
    }

    /**
     * Unbinding is skipped during a configuration change and happens only on a final destroy. The
     * manual performServiceDisconnected is needed because Android does not call
     * onServiceDisconnected after an explicit unbindService.
     */
    override fun onDestroy() {
        // Destroy activity
        super.onDestroy()

        // Remove power saving receiver
        try {
            // Guarded because registration in onCreate may have failed, and unregistering a
            // receiver that isn't registered throws.
            unregisterReceiver(powerSavingReceiver)
        } catch (ex: Throwable) {
        }

        // Unbind if this activity currently has control of the service connection.
        if(!this.isChangingConfigurations) {
            if (transferServiceBound) {
                unbindService(transferConnection)
                transferConnection.performServiceDisconnected()
            }
        }
    }

    /**
     * Discovery is bound only while the activity is visible. This binds it when auto-connect is
     * enabled and pairings exist, and onStop unbinds it.
     */
    override fun onStart() {
        super.onStart();
        beginComputerDiscovery();
    }

    override fun onStop() {
        endComputerDiscovery();
        super.onStop();
    }

    /**
     * Runs after onCreate and on every return. It retries the permission check, applies pending
     * navigation and previews, reloads a changed playlist, and refreshes the power saving and
     * logging state.
     */
    override fun onResume() {
        super.onResume()

        // Start the transfer service once notifications are permitted
        if (ensurePermissionAllowed()) {
            // Permission has already been granted, so run our callback directly
            onNotificationPermissionGranted()
        }

        // Check for resumption message
        val restoredConnectedComputerName = getIntent().getStringExtra("connectionSuccess");
        // An intent carrying the computer name in the 'connectionSuccess' extra returns to browse
        // and shows that name. Removing the extra keeps later resumes from repeating this. This
        // case takes priority over pendingNavigation, which is then dropped.
        if (restoredConnectedComputerName != null) {
            // Go back to browsing
            getNavController().navigate(R.id.navigation_browse);
            getIntent().removeExtra("connectionSuccess");

            // Show the connected computer
            connectedComputerName = restoredConnectedComputerName;
            showConnectionInfo();
        } else if(pendingNavigation != 0) {
            // Handle resume navigation
            getNavController().navigate(pendingNavigation);
        }
        // Always reset so each navigation request is applied at most once.
        pendingNavigation = 0;

        // Handle wallpaper opening
        if (pendingPreviewFile != null) {
            // The preview is looked up by filePath. After a media import the content URI string
            // matches the new local entry, and after a package import the 'downloads/...' path
            // does.
            val wallpapers = wallpaperViewModel.wallpapers.value as List<WallpaperInfoSparse>;
            val wallpaperToPreview = wallpapers.firstOrNull { it.filePath == pendingPreviewFile };
            pendingPreviewFile = null;
            if (wallpaperToPreview != null) {
                // onResume already runs on the main thread, where runOnUiThread runs the block
                // immediately.
                this.runOnUiThread {
                    Util.openWallpaperPreview(this, wallpaperToPreview);
                }
            }
        }

        // Reload playlist if it has a different entry count
        val playlist = Util.readPlaylist(this);
        // Only the sizes are compared. A stored playlist with the same count but different entries
        // or durations is not reloaded here.
        if (playlist.wallpapers.size != playlistData.wallpapers.size) {
            playlistData = playlist;
            rebuildPlaylistModel();
            // The rebuild doesn't notify on its own. This notification also triggers
            // rebuildPlaylistData, which saves the reloaded list again in its matched form.
            playlistViewModel.wallpapers.notifyObserver();
        }
        updatePlaylistIconsVisiblity();

        // Refresh the power saving status
        powerSavingReceiver.onReceive(this, null);

        // Reload log to file
        val settings = Util.readGeneralSettings(this);
        // Re-applied on each resume so a change to the log setting takes effect when the user
        // returns from settings.
        Util.setLogToFile(this, settings.logToFileEnabled);
    }

    /**
     * Shows one of three states: connected when a name is set, searching while discovery has
     * registered its callback, or not connected. The last two share the disconnected colors.
     */
    private fun showConnectionInfo() {
        if (connectedComputerName.length == 0) {
            // Order a "searching for PC" alert if we're searching
            connectionStatus.text = getString(if (discoverConnection.isSearchingForPCs) {
                R.string.browse_searching_for_paired_computers
            } else {
                R.string.browse_not_connected
            })
            connectionStatus.setBackgroundColor(getColor(R.color.connection_status_disconnected_bg))
            connectionStatus.setTextColor(getColor(R.color.connection_status_disconnected_fg))
        } else {
            // Order a "connected to PC" alert
            connectionStatus.text = getString(R.string.browse_connected_to_pc).format(connectedComputerName);
            connectionStatus.setBackgroundColor(getColor(R.color.connection_status_connected_bg))
            connectionStatus.setTextColor(getColor(R.color.connection_status_connected_fg))
        }
    }

    /**
     * Replacing the stored intent lets the onResume that follows read a 'connectionSuccess' extra
     * from the new intent instead of the old one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The sort items only set filterSortMethod on the view model; reordering follows from its
     * observers. Ids not handled here are passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.browse_action_settings -> {
                startActivity(Intent(this, GeneralSettingsActivity::class.java), ActivityOptions.makeCustomAnimation(applicationContext, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
                return true;
            }
            R.id.browse_action_sort_newest -> {
                wallpaperViewModel.filterSortMethod.value = SortMethod.NEWEST
                return true;
            }
            R.id.browse_action_sort_oldest -> {
                wallpaperViewModel.filterSortMethod.value = SortMethod.OLDEST
                return true;
            }
            R.id.browse_action_sort_alphaasc -> {
                wallpaperViewModel.filterSortMethod.value = SortMethod.ALPHAASC
                return true;
            }
            R.id.browse_action_sort_alphadesc -> {
                wallpaperViewModel.filterSortMethod.value = SortMethod.ALPHADESC
                return true;
            }
            R.id.browse_action_search -> {
                // search is handled separately
                return true;
            }
            R.id.browse_action_playlist_settings -> {
                // Open the playlist settings
                startActivity(Intent(this, PlaylistSettingsActivity::class.java), ActivityOptions.makeCustomAnimation(applicationContext, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
                return true;
            }
            // prev is copied before clearing so undo can restore the same entries in the same
            // order. Each notifyObserver saves the playlist, so the clear is stored at once. Undo
            // appends prev to whatever the list holds at that moment and saves again.
            R.id.browse_action_playlist_clear -> {
                // Show "are you sure" dialog
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.playlist_dialog_clear_title))
                    .setMessage(getString(R.string.playlist_dialog_clear_body))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { d, _  ->
                        d.cancel();
                    }
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { _, _ ->
                        // Clear playlist
                        val prev = (playlistViewModel.wallpapers.value as List<PlaylistInfoSparse>).toList();
                        (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).clear()
                        playlistViewModel.wallpapers.notifyObserver()

                        // Handle undo
                        Snackbar.make(findViewById(R.id.nav_coordinator), getString(R.string.playlist_notification_cleared), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.playlist_notification_undo)) {
                                // Restore wallpapers
                                (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).addAll(prev)
                                playlistViewModel.wallpapers.notifyObserver()
                            }
                            .show()
                    }
                    .create()
                    .show()
                return true;
            }
            // Only visible in 'timeOfDay' mode. It spreads the 1440 minutes of a day evenly across
            // the current playlist entries.
            R.id.browse_action_restore_playlist_durations -> {
                // Show "are you sure" dialog
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.playlist_reset_times))
                    .setMessage(getString(R.string.playlist_reset_times_body))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { d, _  ->
                        d.cancel();
                    }
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { _, _ ->
                        // Compute the new time per playlist entry
                        val wallpapers = playlistViewModel.wallpapers.value as List<PlaylistInfoSparse>
                        val numWallpapers = wallpapers.size;
                        // An empty playlist leaves everything unchanged, which also avoids a
                        // division by zero.
                        if (numWallpapers > 0) {
                            // Divide 1440 (number of minutes in a day) based on how many wallpapers
                            // there are
                            val minutesPerWallpaper = Math.max(1, (1440 / numWallpapers));
                            // For example, with 7 entries each one first gets 1440 / 7 = 205
                            // minutes.
                            for (wallpaper in wallpapers) {
                                wallpaper.duration = minutesPerWallpaper;
                            }

                            // Apply any arithmetic remainder to the last item
                            val lastItem = wallpapers[numWallpapers - 1];
                            // Continuing the example, the last entry gets 1440 - 205 × 6 = 210, so
                            // the total is exactly 1440. With 5 entries every entry gets 288, and
                            // a single entry gets all 1440.
                            lastItem.duration = 1440 - (minutesPerWallpaper * (wallpapers.size - 1));

                            // Notify wallpapers
                            playlistViewModel.wallpapers.notifyObserver()
                        }
                    }
                    .create()
                    .show()
                return true;
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the URIs chosen on the import screen. Images and videos are kept by reference: their
     * URI is recorded in the local wallpaper store and shown at the top of the list. Files named
     * .mpkg or .bin are copied into the download folder and checked by SceneLib. The first success
     * becomes the preview target and queues navigation to browse for onResume. Failures are
     * reported once, after the loop, and only when nothing was imported.
     */
    private fun onWallpapersImported(fileList : List<Uri>) {
        if (fileList.isNotEmpty()) {
            // Import the attached files
            var pendingImport = false;
            var exceptionToReport: Exception? = null
            var type = ""
            var lastDisplayName = "";
            var failureMessageId: Int = R.string.dialog_import_failed_message;
            var versionMismatch = false

            // Cleared so the first success in this batch, not an earlier import, is chosen for
            // preview.
            pendingPreviewFile = null;
            for (contentUri in fileList) {
                // Read its type and name; values that can not be read keep those of the previous file
                val cr = contentResolver
                try {
                    // A missing MIME type is treated as 'image', so the file is kept as a local
                    // media entry.
                    type = cr.getType(contentUri)?.lowercase(Locale.ROOT) ?: "image"

                    val cursor = cr.query(contentUri, null, null, null, null)
                    if (cursor != null) {
                        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        cursor.moveToFirst()
                        lastDisplayName = cursor.getString(nameColumn);
                        cursor.close();
                    }
                    if (type.startsWith("image") || type.startsWith("video")) {
                        try {
                            // Persisting the read grant lets onCreate reopen the URI after a
                            // restart. If this fails, onCreate may skip the entry on a later
                            // launch.
                            cr.takePersistableUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        } catch (ex: SecurityException) {
                            // The file may still be readable without a persistable permission
                        }
                    }
                } catch (ex: SecurityException) {
                    // Continue with what could be read
                }

                var stream: InputStream? = null
                var fileDestination: File? = null
                var fileDestinationPath: String? = null
                try {
                    // Opened for every type, though only the package branch reads from it. The
                    // finally block closes it.
                    stream = cr.openInputStream(contentUri);

                    if (type.startsWith("image") || type.startsWith("video")) {
                        // Allocate a new LocalWallpaperSparse and store it with the local wallpapers
                        val localWallpapers = Util.readLocalWallpapers(this);
                        val uriString = contentUri.toString()
                        var localWallpaperMeta = LocalWallpaperSparse()
                        localWallpaperMeta.uri = uriString
                        localWallpaperMeta.lastModifiedDate = System.currentTimeMillis()
                        localWallpapers.remove(localWallpaperMeta)
                        localWallpapers.add(localWallpaperMeta)
                        Util.storeLocalWallpapers(this, localWallpapers);

                        val importedWallpaper = createLocalWallpaper(
                            uriString,
                            lastDisplayName,
                            localWallpaperMeta.lastModifiedDate
                        );
                        val wallpapers = wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>;
                        // Any existing entry with the same URI is replaced, and the new one goes
                        // to index 0, the top of the list.
                        wallpapers.removeIf() { it.filePath == uriString }
                        wallpapers.add(0, importedWallpaper);

                        // pendingImport also serves as the success flag that suppresses the error
                        // report after the loop.
                        if (pendingPreviewFile == null) {
                            // The first imported wallpaper gets previewed
                            pendingImport = true;
                            pendingNavigation = R.id.navigation_browse;
                            pendingPreviewFile = uriString;
                        }
                    } else if (type.startsWith("application")) {
                        var splitedName = lastDisplayName.split(".").toMutableList();
                        // Only .mpkg and .bin files are copied; for example, 'forest.bin' goes to
                        // downloads/forest.bin. A '.pkg' name only selects a specific failure
                        // message, and other application types are ignored without a message.
                        if (splitedName.size > 1 && (splitedName.last() == "mpkg" || splitedName.last() == "bin")) {
                            // Only the file name part is used so the copy stays inside the download folder
                            fileDestinationPath = "${DOWNLOAD_FOLDER}${File(lastDisplayName).name}";

                            // The destination of the package copied into the private directory
                            fileDestination =
                                File(this.filesDir.absolutePath + "/" + fileDestinationPath);
                            Util.ensureDirectoriesExist(fileDestination)

                            // Write the bytes to the private directory file
                            FileOutputStream(fileDestination).use { stream!!.copyTo(it) };
                            // A version failure deletes the copy and records the message and the
                            // mismatch flag. A later success in the same batch still suppresses
                            // the report.
                            if (!sceneLib.isWallpaperVersionValid(fileDestinationPath)) {
                                // Prompt import can not be completed due to version mismatch
                                fileDestination.delete();
                                failureMessageId = R.string.browse_pc_wrong_version;
                                versionMismatch = true;
                            } else {
                                // A null result keeps the current failureMessageId, so the generic
                                // message applies if nothing in the batch succeeds.
                                val wallpaper = sceneLib.getWallpaperInfoSparse(fileDestinationPath);

                                // Ensure we have a valid mpkg file data
                                if (wallpaper != null) {
                                    // Update the imported wallpaper's relative filepath to point to the downloaded file
                                    wallpaper.filePath = fileDestinationPath;

                                    // Replace any wallpaper with the same path
                                    var wallpapers = wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>;
                                    // Replacing by path means re-importing the same file name
                                    // overwrites both the file and its list entry. Packages are
                                    // appended at the end, unlike media, which go to the top.
                                    wallpapers.removeIf { it.filePath == wallpaper.filePath };
                                    wallpapers.add(wallpaper);

                                    // Notify activity should be seeking browse
                                    pendingNavigation = R.id.navigation_browse;
                                    if (pendingPreviewFile == null) {
                                        // The first imported wallpaper gets previewed
                                        pendingNavigation = R.id.navigation_browse;
                                        pendingPreviewFile = fileDestinationPath;
                                        pendingImport = true;
                                    }
                                }
                            }
                        } else if (splitedName.size > 1 && splitedName.last() == "pkg") {
                            // Only this message changes for a '.pkg' name; nothing is copied.
                            failureMessageId = R.string.dialog_import_pkg_failed_message;
                        }
                    }
                } catch (ex: Exception) {
                    // Reported below if nothing could be imported
                    exceptionToReport = ex;
                } finally {
                    // Runs for every URI, including when openInputStream returned null or the copy
                    // threw.
                    Util.closeQuietly(stream);
                }
            }
            // Notify activity of refresh
            wallpaperViewModel.wallpapers.notifyObserver();

            // Only report an error if nothing was imported
            if (!pendingImport) {
                // Only the last exception is kept. It is reported as a snackbar using the last
                // display name that was read, and the dialog is then skipped.
                if (exceptionToReport != null) {
                    Snackbar.make(
                        findViewById(R.id.nav_coordinator),
                        getString(R.string.dialog_import_error_message).format(lastDisplayName),
                        Snackbar.LENGTH_LONG
                    ).show();
                    return;
                }
                // Explain why the file could not be imported
                showImportFailedDialog(failureMessageId, lastDisplayName, versionMismatch);
            }
        }
    }

    /**
     * Removes by relative path without notifying. Callers notify once their batch of changes is
     * done.
     */
    private fun removeWallpapersWithPath(path: String) {
        (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).removeIf { it.filePath == path }
    }

    /**
     * Util's receiver calls back with whether power saving is active. The status shows only when
     * the 'general_power_save' setting, which defaults to true, also allows it.
     */
    private val powerSavingReceiver = Util.makePowerSavingReceiver { active ->
        var showPowerSaving = active;

        // Verify whether power saving settings was enabled
        if (showPowerSaving) {
            showPowerSaving = Util.readGeneralSettingsBoolean(this, "general_power_save", true)
        }

        // Show or hide the power saving status
        for (statusField in powerSavingStatus) {
            run {
                statusField.visibility = if (showPowerSaving) View.VISIBLE else View.GONE
                // The cast requires every status view's background to be an AnimationDrawable, or
                // it throws.
                val frameAnimation = statusField.background as AnimationDrawable
                if (showPowerSaving) {
                    // The frame animation is run while the status is visible and stopped when it
                    // is hidden.
                    frameAnimation.run()
                } else {
                    frameAnimation.stop()
                }
            }
        }

        // Hide bottom power saving in landscape
        if (showPowerSaving && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && powerSavingStatus.size > 1) {
            powerSavingStatus[1].visibility = View.GONE;
        }

    }

    /**
     * Set in onServiceConnected and cleared by performServiceDisconnected. It controls binding in
     * onNotificationPermissionGranted, auto-connect in deviceFound and unbinding in onDestroy.
     */
    private var transferServiceBound = false
    /**
     * Only valid once transferServiceBound has become true. Reading it before the first connection
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var transferService: TransferService
    /**
     * Bound in onNotificationPermissionGranted and unbound in onDestroy unless the configuration
     * is changing.
     */
    private val transferConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to the service, cast the IBinder and get the service instance
            val binder = service as TransferService.LocalBinder
            transferService = binder.getService()
            transferServiceBound = true;
            // onServiceBound reads any existing connection and installs the disconnect and
            // download callbacks on the service.
            onServiceBound();
        }
        override fun onServiceDisconnected(arg0: ComponentName) {
            performServiceDisconnected();
        }
        // Called by the system callback and also by onDestroy after an explicit unbind, since the
        // system sends nothing for an unbind.
        public fun performServiceDisconnected () {
            transferServiceBound = false
        }
    }
    /**
     * Receives discovered devices while bound, from onStart to onStop. It auto-pairs with any
     * device whose GUID has a stored pairing, but only once the transfer service is bound.
     */
    private inner class DiscoverConnection : ServiceConnection, DiscoverService.DeviceFoundCallback {
        private var discoverService : DiscoverService? = null;
        var isSearchingForPCs = false;
        /**
         * Prevents a second handshake while one is waiting for a reply. It is set on the main
         * thread before beginPairing and cleared in the sendPin callback.
         */
        private var waitingForAuth = false;
        /**
         * Keyed by deviceGuid and reloaded from storage on each service connection, so pairings
         * made elsewhere take effect on the next bind.
         */
        private var pairings = HashMap<String, PairedServer>();
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as DiscoverService.LocalBinder
            discoverService = binder.getService();
            if (discoverService != null) {
                // addCallback's result is used as whether a search is running, which selects the
                // 'searching' text in showConnectionInfo.
                isSearchingForPCs = discoverService!!.addCallback(this);
            } else {
                isSearchingForPCs = false;
            }
            pairings = Util.readPairings(this@BrowseActivity);
            showConnectionInfo();
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            performServiceDisconnected();
        }

        /**
         * Called by the system callback and by endComputerDiscovery after an explicit unbind. It
         * stops showing the searching state and removes this callback.
         */
        public fun performServiceDisconnected () {
            isSearchingForPCs = false;
            if(discoverService != null) {
                discoverService?.removeCallback(this);
            }
            showConnectionInfo();
        }

        /**
         * The quick checks run in the calling thread. Everything that touches the transfer service
         * and waitingForAuth runs inside runOnUiThread.
         */
        override fun deviceFound(device: DeviceItem) {
            // Connect to the remembered/pinned server automatically
            if (!transferServiceBound) {
                return;
            }

            // Do we know the PIN of this server yet?
            if (!pairings.containsKey(device.deviceGuid)) {
                return;
            }

            // Auto-connect to the server with the remembered PIN key.
            runOnUiThread {
                // Check whether we can still auto-connect.
                if (!transferService.canAutoConnect()) {
                    // Stop searching for computers
                    this@BrowseActivity.endComputerDiscovery();
                    return@runOnUiThread;
                }

                // Skip if a connection is already active or an authentication is pending
                if (transferService.getConnectedServer() != null || waitingForAuth) {
                    return@runOnUiThread;
                }
                // Allocate auth request
                waitingForAuth = true;

                // Load pairing info for given server GUID
                val pairing = pairings[device.deviceGuid];

                // Connect to device and notify response
                Util.log("Auto connect: ${device.deviceName}, ${device.deviceGuid}");

                // Run handshake
                var referralDeviceGuid = Util.getWEUUID(this@BrowseActivity);
                // The callback of beginPairing is ignored. sendPin follows right away, and only
                // its callback decides the outcome.
                this@BrowseActivity.transferService.beginPairing(device, referralDeviceGuid, {
                    // Ignored
                });

                // Verify key
                this@BrowseActivity.transferService.sendPin(pairing!!.pin, this@BrowseActivity, { accepted, status, publicKey ->
                    // Done authenticating
                    waitingForAuth = false;

                    // Handle completion if it was accepted
                    if (accepted) {
                        // Update source
                        this@BrowseActivity.runOnUiThread({
                            // Get connection information
                            this@BrowseActivity.onServiceBound();

                            // Notify user that it succeeded after we updated the model to reflect success
                            Snackbar.make(
                                this@BrowseActivity.findViewById(R.id.nav_coordinator),
                                this@BrowseActivity.getString(R.string.browse_connected_to_pc).format(device.deviceName),
                                Snackbar.LENGTH_LONG
                            ).show()
                        })
                    }
                });
            }
        }
    };
    private val discoverConnection : DiscoverConnection = DiscoverConnection();
    /**
     * Runs when the transfer service binds and after each accepted auto-pairing. It shows the
     * connected server's name when there is one, and sets both callbacks on every call.
     */
    private fun onServiceBound() {
        // Get the currently connected PC's name
        var server = transferService.getConnectedServer();
        if (server != null) {
            connectedComputerName = server.deviceName;
            showConnectionInfo();
        }

        // Handle disconnects
        transferService.setDisconnectCallback() {
            this.runOnUiThread {
                Snackbar.make(findViewById(R.id.nav_coordinator), getString(R.string.browse_disconnected_from_pc).format(it.deviceName), Snackbar.LENGTH_LONG).show()

                // Hide queued wallpapers
                connectedComputerName = "";
                showConnectionInfo();
                (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).removeAll(tempPendingWallpapers);
                tempPendingWallpapers.clear();
                if (tempWallpaperInTransmission != null) {
                    (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).remove(tempWallpaperInTransmission!!);
                    tempWallpaperInTransmission = null;
                }
                wallpaperViewModel.wallpapers.notifyObserver();
            }
        };
        // Commands are handled in arrival order on the main thread. 'beginUpload' adds a 0%
        // placeholder, 'transmissionStart' swaps it for the live entry, 'transmissionContinue'
        // updates progress until bytesRemaining is 0, and 'transmissionCancel' drops them all.
        transferService.setDownloadCallback() {
            // Run on the main UI thread as we'll be interfacing with the UI
            val commandCopy = it.clone();
            runOnUiThread {
                when (commandCopy.command) {
                    // Upload request
                    "beginUpload" -> {
                        // Remove wallpapers with same name
                        removeWallpapersWithPath(DOWNLOAD_FOLDER + commandCopy.file);

                        // Add a pending entry for the download
                        val pendingWallpaper = WallpaperInfoSparse();
                        pendingWallpaper.title = commandCopy.title;
                        // The path is set now so 'transmissionStart' can find and remove this
                        // placeholder by the same path.
                        pendingWallpaper.filePath = DOWNLOAD_FOLDER + commandCopy.file;
                        pendingWallpaper.progress = 0;
                        pendingWallpaper.lastModifiedDate = System.currentTimeMillis();
                        tempPendingWallpapers.add(pendingWallpaper);

                        // Notify previews
                        (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).add(
                            0,
                            pendingWallpaper
                        )

                        wallpaperViewModel.wallpapers.notifyObserver()
                    }
                    // Transmission: Cancel
                    "transmissionCancel" -> {
                        // Remove all pending wallpapers and current wallpaper
                        (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).removeAll(
                            tempPendingWallpapers
                        );
                        tempPendingWallpapers.clear();
                        if (tempWallpaperInTransmission != null) {
                            (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).remove(
                                tempWallpaperInTransmission!!
                            );
                            tempWallpaperInTransmission = null;
                        }

                        // Notify previews
                        wallpaperViewModel.wallpapers.notifyObserver()
                    }
                    // Transmission: Start
                    "transmissionStart" -> {
                        // Replace the pending entry
                        removeWallpapersWithPath(DOWNLOAD_FOLDER + commandCopy.file);
                        // The matching placeholder is dropped from both the list and
                        // tempPendingWallpapers, so a later cancel or disconnect does not remove
                        // it twice.
                        tempPendingWallpapers.removeIf { it.filePath == DOWNLOAD_FOLDER + commandCopy.file }

                        // Create the entry for the wallpaper being received
                        tempWallpaperInTransmission = WallpaperInfoSparse();
                        tempWallpaperInTransmission!!.title = commandCopy.title;
                        tempWallpaperInTransmission!!.progress = 0;
                        tempWallpaperInTransmission!!.lastModifiedDate = System.currentTimeMillis();
                        // Stored for the progress calculation in 'transmissionContinue'.
                        totalTransmissionSize = commandCopy.size;

                        // Notify previews
                        (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).add(
                            0,
                            tempWallpaperInTransmission!!
                        )

                        // Notify previews
                        wallpaperViewModel.wallpapers.notifyObserver()
                    }
                    // Transmission: Continue
                    "transmissionContinue" -> {
                        // For example, 1000 total bytes with 250 remaining gives (1 - 0.25) × 100
                        // = 75%. The cap of 99 keeps the entry below 100, and so not
                        // long-clickable, until the message with zero bytes remaining.
                        if (commandCopy.bytesRemaining != 0L) {
                            // Compute the downloaded percentage, kept below 100 until all bytes arrived
                            if (tempWallpaperInTransmission != null) {
                                tempWallpaperInTransmission!!.progress = minOf(
                                    99,
                                    ((1 - (commandCopy.bytesRemaining.toFloat() / totalTransmissionSize.toFloat())) * 100).toInt()
                                )
                            }

                            // Notify about the changed wallpaper only
                            wallpaperViewModel.lastChangedWallpaper.value = tempWallpaperInTransmission
                        } else {
                            // Set download path and progress
                            val wallpaperPath = DOWNLOAD_FOLDER + commandCopy.file;
                            // The final message requires an earlier 'transmissionStart'; without
                            // one the !! calls below throw.
                            val wallpaperFullPath =
                                filesDir.absolutePath + "/" + wallpaperPath;
                            tempWallpaperInTransmission!!.filePath = wallpaperPath;
                            tempWallpaperInTransmission!!.progress = 100;
                            tempWallpaperInTransmission!!.lastModifiedDate =
                                System.currentTimeMillis();

                            // Check if the file exists on-disk yet. If not, remove it
                            if (File(wallpaperFullPath).isFile()) {
                                wallpaperViewModel.lastChangedWallpaper.value =
                                    tempWallpaperInTransmission;
                            } else {
                                // The file was not written, so remove the entry
                                (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>?)?.remove(
                                    tempWallpaperInTransmission!!
                                );
                                wallpaperViewModel.wallpapers.notifyObserver()
                            }

                            // Clear the wallpaper
                            tempWallpaperInTransmission = null;
                        }
                    }

                    else -> {
                        // Ignored.
                    }
                }
            }
        };
    }

    // Should be used to add a new wallpaper to the playlist.
    private fun addWallpaperToPlaylistHelper(wallpapers: List<WallpaperInfoSparse>) : Boolean {
        // Verify that it isn't full
        val playlist = playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>;
        // Returns false only when day-of-week mode would go over seven entries. Otherwise it
        // appends all given wallpapers and notifies, which saves the playlist.
        val context = this

        // Ensure maximum day time block limit if enabled
        if (Util.readGeneralSettingsString(context, "playlist_mode", "") == "dayOfWeek") {
            // For example, 5 entries plus 3 selected makes 8, more than the seven days, so nothing
            // is added and the dialog explains why.
            if (playlist.size + wallpapers.size > 7) {
                AlertDialog.Builder(context)
                    .setTitle(getString(R.string.playlist_cannot_add_day_of_week_title))
                    .setMessage(getString(R.string.playlist_cannot_add_day_of_week_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(android.R.string.ok)) { d, _ ->
                        d.cancel();
                    }.create().show()

                // Fail. The playlist is full.
                return false;
            }
        }

        // Sum the durations of all but the last entry
        var totalDuration = 0;
        // The last entry is left out because it gets the new duration below. For an empty playlist
        // the range 0 until -1 is empty and the total stays 0.
        for (i in 0 until playlist.size - 1) {
            totalDuration += playlist[i].duration;
        }

        // Compute the new duration of the playlist entries
        val computedDuration = Util.computeNewPlaylistItemLength(totalDuration, wallpapers.size);

        // Update the duration of the last element and add the new ones
        if (playlist.isNotEmpty()) {
            // The former last entry and every added entry all get computedDuration.
            playlist[playlist.size - 1].duration = computedDuration;
        }
        for (wallpaper in wallpapers) {
            val playlistWallpaper = PlaylistInfoSparse();
            playlistWallpaper.wallpaper = wallpaper;
            playlistWallpaper.duration = computedDuration;
            (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).add(
                playlistWallpaper
            );
        }
        // This notification triggers rebuildPlaylistData, which stores the playlist and informs
        // the wallpaper service.
        playlistViewModel.wallpapers.notifyObserver()

        // Success.
        return true;
    }

    /**
     * Removes each kind differently. Official wallpapers are blacklisted so launch enumeration
     * hides them, local media records are dropped from the store, and received packages are
     * deleted from filesDir. Each store is read at most once, on first need, and written once at
     * the end. Entries also leave the list, without notifying.
     */
    private fun removeWallpapers(wallpapers: List<WallpaperInfoSparse>) {
        // Remove from wallpaper model
        var overrideLocalWallpapers: ArrayList<LocalWallpaperSparse>? = null;
        var overrideBlacklistedWallpapers: ArrayList<String>? = null;
        for (wallpaper in wallpapers) {
            // Mark removal of wallpaper
            if (wallpaper.isOfficial) {
                if (overrideBlacklistedWallpapers == null) {
                    overrideBlacklistedWallpapers = Util.readOfficialBlacklist(this);
                }
                overrideBlacklistedWallpapers?.add(wallpaper.filePath);
            } else if (wallpaper.isLocal) {
                if (overrideLocalWallpapers == null) {
                    overrideLocalWallpapers = Util.readLocalWallpapers(this);
                }
                overrideLocalWallpapers?.removeIf { it.uri == wallpaper.filePath};
            } else {
                // Remove directory and package
                val path = this.filesDir.toString() + "/" + wallpaper.filePath;
                var file = File(path);
                file.delete();
                // For example, 'downloads/forest.mpkg' deletes that file, then removes
                // filesDir/forest recursively if it is a directory.
                try {
                    // Clear cache as well
                    file = File(this.filesDir.toString() + "/" + file.nameWithoutExtension);
                    if (file.isDirectory) {
                        file.deleteRecursively();
                    }
                } catch (e: Throwable) {
                    Util.log("Failed deleting cache for ${wallpaper.filePath}")
                }
            }
            (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).remove(wallpaper);
        }

        // Save the updated lists
        if (overrideLocalWallpapers != null) {
            Util.storeLocalWallpapers(this, overrideLocalWallpapers);
        }
        if (overrideBlacklistedWallpapers != null) {
            Util.storeOfficialBlacklist(this, overrideBlacklistedWallpapers);
        }
    }

    /**
     * Shows the selection count from the view model in the title. It does nothing when
     * multi-select is not active.
     */
    private fun updateActionModeTitle() {
        // Update title
        if (multiSelectMode != null) {
            multiSelectMode!!.title = getString(R.string.browse_multi_select_title).format((wallpaperViewModel.selectedWallpapers.value as List<WallpaperInfoSparse>).size);
        }
    }

    // Update counter when it changes
    private val actionModeCallback = object : ActionMode.Callback {
        // Kept as a single instance so onDestroyActionMode can remove exactly the observer that
        // was registered.
        private val selectionObserver = Observer<List<WallpaperInfoSparse>?> {
            updateActionModeTitle();
        }
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            multiSelectMode = mode
            mode.menuInflater.inflate(R.menu.menu_browse_multi_select, menu);
            return true;
        }
        // Registers the observer so the title follows the selection. Returning false tells the
        // framework the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            updateActionModeTitle();
            wallpaperViewModel.selectedWallpapers.observe(this@BrowseActivity, selectionObserver);
            return false;
        }
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // Removes all selected wallpapers after confirmation, clears the selection and
                // ends the action mode.
                R.id.browse_action_delete_selected -> {
                    AlertDialog.Builder(this@BrowseActivity)
                        .setTitle(getString(R.string.dialog_download_prompt_delete_selected).format(
                            (wallpaperViewModel.selectedWallpapers.value as List<WallpaperInfoSparse>).size
                        ))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.dialog_prompt_btn_no))  { d, _  ->
                            d.cancel();
                        }
                        .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { d, _ ->
                            d.cancel();

                            // Remove package files of installed wallpapers
                            removeWallpapers(wallpaperViewModel.selectedWallpapers.value as List<WallpaperInfoSparse>)
                            (wallpaperViewModel.selectedWallpapers.value as MutableList<WallpaperInfoSparse>).clear();
                            wallpaperViewModel.wallpapers.notifyObserver()

                            // Hide context menu
                            mode.finish();
                        }
                        .create()
                        .show()
                    return true;
                }
                // The action mode ends whether or not the add succeeded. On failure
                // onDestroyActionMode still resets the selection.
                R.id.browse_action_add_playlist -> {
                    // Handle adding items to the playlist
                    if (addWallpaperToPlaylistHelper(wallpaperViewModel.selectedWallpapers.value as List<WallpaperInfoSparse>)) {
                        // Clear selection
                        Snackbar.make(
                            findViewById(R.id.nav_coordinator),
                            getString(R.string.playlist_notification_added),
                            Snackbar.LENGTH_LONG
                        ).show()
                        (wallpaperViewModel.selectedWallpapers.value as MutableList<WallpaperInfoSparse>).clear();
                    }

                    mode.finish();
                    return true;
                }
            }
            return false;
        }
        override fun onDestroyActionMode(mode: ActionMode) {
            // The same Observer instance that onPrepareActionMode registered is removed.
            wallpaperViewModel.selectedWallpapers.removeObserver(this.selectionObserver);
            // Observers receive null as the selection once the mode ends. A fresh list is created
            // the next time multi-select starts.
            if (multiSelectMode == mode) {
                multiSelectMode = null;
                wallpaperViewModel.selectedWallpapers.value = null;
                wallpaperViewModel.selectedWallpapers.notifyObserver();
            }
        }
    }

    // When we click on an item, check whether we're in multi select mode.
    // If so, update the selection count.
    override fun onWallpaperClick(wallpaper: WallpaperInfoSparse): Boolean {
        // Selection changes themselves happen elsewhere; this only refreshes the count shown in
        // the title.
        if (multiSelectMode != null) {
            updateActionModeTitle();
        }
        return true;
    }

    // Open wallpaper context menu
    override fun onWallpaperLongClick(wallpaper: WallpaperInfoSparse): Boolean {
        // The wallpaper is still being received
        if (wallpaper.progress < 100) {
            return true
        }
        // Null when the package has no 'workshopurl' entry, and the share-link option is then
        // removed.
        val wallpaperDownloadUrl = sceneLib.getWallpaperProjectString(wallpaper.filePath, "workshopurl")

        // Open context menu
        val context = this
        // The inflated layout holds every option. Options that don't apply are removed before the
        // dialog is built.
        val ctxMenu = View.inflate(context, R.layout.alert_file_context, null) as GridLayout

        // Remove inapplicable viewing options based on the wallpaper's type
        if (wallpaperDownloadUrl == null) {
            ctxMenu.removeView(ctxMenu.findViewById(R.id.itemShareLink));
        }
        // The share-file option is removed for official wallpapers.
        if (wallpaper.isOfficial) {
            ctxMenu.removeView(ctxMenu.findViewById(R.id.itemShareFile));
        }

        // Allocate and show dialog with menu items on it
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dialog_browse_options_title)
            .setView(ctxMenu)
            .setCancelable(true)
            .setNegativeButton(getString(R.string.dialog_cancel)) { d, _ ->
                d.cancel()
            }
            .create()

        // Bind buttons
        ctxMenu.findViewById<Button>(R.id.btnApply).setOnClickListener {
            // Dismiss and apply
            dialog.cancel();

            // Apply wallpaper
            Util.callApplyWallpaper(context, findViewById(R.id.nav_coordinator), wallpaper, false);
        };
        ctxMenu.findViewById<Button>(R.id.btnAddToPlaylist).setOnClickListener {
            // Dismiss
            dialog.cancel();

            // Handle adding the current wallpaper to the playlist
            if (addWallpaperToPlaylistHelper(listOf(wallpaper))) {
                Snackbar.make(
                    findViewById(R.id.nav_coordinator),
                    getString(R.string.playlist_notification_added),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
        // Starting multi-select first sets an empty selection so the cast below has a list. Each
        // press toggles this wallpaper in or out of the selection.
        ctxMenu.findViewById<Button>(R.id.btnSelect).setOnClickListener {
            // Dismiss and show select
            dialog.cancel();

            // Enable multi-select mode.
            // Note that the observer gets removed once we are finished
            if (multiSelectMode == null) {
                wallpaperViewModel.selectedWallpapers.value = ArrayList();
                this.startActionMode(actionModeCallback);
            }

            // Toggle the selection of the wallpaper and notify observers
            val selectedWallpapers = wallpaperViewModel.selectedWallpapers.value as MutableList<WallpaperInfoSparse>;
            if (selectedWallpapers.contains(wallpaper)) {
                selectedWallpapers.remove(wallpaper);
            } else {
                selectedWallpapers.add(wallpaper);
            }
            wallpaperViewModel.selectedWallpapers.notifyObserver();
        };
        ctxMenu.findViewById<Button>(R.id.btnFileDetails).setOnClickListener {
            // Dismiss
            dialog.cancel();

            // Open Activity
            val intent = Intent(this, FileDetailsActivity::class.java);
            // The wallpaper goes to the details screen as an intent extra.
            intent.putExtra("selectedWallpaper", wallpaper);
            startActivity(intent);
        };

        // These buttons may have been removed above
        val btnShareLink = ctxMenu.findViewById<Button?>(R.id.btnShareLink);
        if (btnShareLink != null) {
            btnShareLink.setOnClickListener {
                // Dismiss
                dialog.cancel();

                // Share the workshop URL
                val shareIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, wallpaper.title)
                    putExtra(Intent.EXTRA_TEXT, wallpaperDownloadUrl)
                }
                startActivity(Intent.createChooser(shareIntent, null));
            };
        }
        val btnShareFile = ctxMenu.findViewById<Button?>(R.id.btnShareFile);
        if (btnShareFile != null) {
            btnShareFile.setOnClickListener {
                // Dismiss
                dialog.cancel();

                // Create a sharing intent
                val shareIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND;
                    putExtra(Intent.EXTRA_SUBJECT, wallpaper.title);
                }

                // Add file data to intent
                var fileUri: Uri? = null;
                // Local media are shared by their content URI with a read grant. Packages are
                // shared through the FileProvider under the app's authority, and the chooser is
                // also granted access to that URI.
                if (wallpaper.isLocal) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(wallpaper.filePath));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.type = "video/*";
                } else {
                    // Share the package through the file provider
                    val file =
                        File("${this.filesDir.absolutePath}/${wallpaper.filePath}");
                    fileUri = FileProvider.getUriForFile(
                        this,
                        "io.wallpaperengine.weclient",
                        file
                    );
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.setType("application/mpkg");
                }

                // Create the intent to share the package
                val openIntent = Intent.createChooser(shareIntent, null);
                if (fileUri != null) {
                    // Only the FileProvider URI needs the extra grant for the chooser.
                    Util.grantChooserUriPermissions(context, openIntent, fileUri);
                }
                startActivity(openIntent)
            };
        }
        // After confirmation, removeWallpapers deletes the files or store records, and the list is
        // then refreshed.
        ctxMenu.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            // Dismiss
            dialog.cancel();

            // Show "are you sure" dialog
            AlertDialog.Builder(this@BrowseActivity)
                .setTitle(R.string.dialog_download_prompt_delete)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { d, _  ->
                    d.cancel();
                }
                .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { d, _ ->
                    d.cancel();

                    // Remove package files
                    removeWallpapers(listOf(wallpaper))
                    (wallpaperViewModel.wallpapers.value as MutableList<WallpaperInfoSparse>).remove(wallpaper);
                    wallpaperViewModel.wallpapers.notifyObserver()
                }
                .create()
                .show()
        };

        // Show dialog
        dialog.show()

        // Return
        return true
    }

    /**
     * Writes the playlist to storage, then asks the running wallpaper service, if there is one, to
     * reload its playlist settings.
     */
    private fun savePlaylist() {
        // Store the playlist
        Util.storePlaylist(this, playlistData);

        // Notify the wallpaper service
        val weService = WEWallpaperService.getInstance();
        weService?.requestPlaylistSettingsChanged();
    }

    /**
     * Binds only when auto-connect is enabled, at least one pairing is stored, and no bind is
     * outstanding. discoverServiceRequested prevents a second bind.
     */
    private fun beginComputerDiscovery() {
        val context = this;
        val autoConnect = Util.readGeneralSettingsBoolean(context, "general_auto_connect", true);
        if (autoConnect && !Util.readPairings(context).isEmpty() && !discoverServiceRequested) {
            discoverServiceRequested = true;
            bindService(Intent(context, DiscoverService::class.java), discoverConnection, Context.BIND_AUTO_CREATE)
        }
    }
    /**
     * True from bindService until endComputerDiscovery, whether or not the service has connected
     * yet.
     */
    private var discoverServiceRequested = false;
    /**
     * Also called from deviceFound when auto-connect is no longer possible, so discovery can stop
     * before onStop. The next onStart binds again.
     */
    private fun endComputerDiscovery() {
        // Unbind from discovery as requested
        if (discoverServiceRequested) {
            discoverServiceRequested = false;
            unbindService(discoverConnection)
            discoverConnection.performServiceDisconnected()
        }
    }

    /**
     * onRequestPermissionsResult calls this for any outcome, including denial. The service is
     * started before binding so it keeps running after unbind, and nothing happens until a pairing
     * exists.
     */
    private fun onNotificationPermissionGranted() {
        // We can continue, so let's request the transfer service
        val context = this;
        val pairings = Util.readPairings(context);
        if(pairings.isEmpty()) {
            return;
        }

        // Configure transfer service
        if (!transferServiceBound) {
            val transferIntent = Intent(context, TransferService::class.java);
            startService(transferIntent); // keeps it running independently of the binding
            bindService(transferIntent, transferConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Prevents a second explanation dialog while one is showing, for example when onCreate and the
     * onResume after it both check.
     */
    private var isNotifPermissionModelOpen = false;
    private val REQUEST_CODE_NOTIFICATION_PERMISISON = 2;
    /**
     * Any result for the notification request continues with onNotificationPermissionGranted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_NOTIFICATION_PERMISISON -> {
                this.onNotificationPermissionGranted()
            }
        }
    }

    /**
     * Returns true when the permission is granted, below Android 13, or when no explanation is
     * due; a denied permission with no rationale also returns true. It returns false only while
     * the explanation dialog is shown. Its OK or cancel then requests the permission. A stored
     * flag limits the unprompted explanation to once, after which only the system's rationale
     * check brings it back.
     */
    private fun ensurePermissionAllowed() : Boolean {
        // Ensure that we have permission to show ongoing notifications (required to communicate
        // efficiently with the computer)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val context = this;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                return true;
            }

            // Explain the permission once, and again whenever the system asks for a rationale
            val shouldShowFakeRationale = !isNotifPermissionModelOpen && !Util.getStoredBoolean(context, "hasAskedForNotificationPermissionGoogleIsSoIncompetent");
            if (shouldShowFakeRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                isNotifPermissionModelOpen = true;
                AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_notification_permission_message)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_ok)) { d, _ ->
                        isNotifPermissionModelOpen = false;
                        Util.storeBoolean(this, "hasAskedForNotificationPermissionGoogleIsSoIncompetent", true);
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_NOTIFICATION_PERMISISON);
                    }
                    .setOnCancelListener { d ->
                        isNotifPermissionModelOpen = false;
                        Util.storeBoolean(this, "hasAskedForNotificationPermissionGoogleIsSoIncompetent", true);
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_NOTIFICATION_PERMISISON);
                    }
                    .create()
                    .show()
                return false;
            }
        }
        return true;
    }
}
