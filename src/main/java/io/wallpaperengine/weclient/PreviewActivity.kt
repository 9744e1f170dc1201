/*
 * Shows one wallpaper in a scene or video view, lets the properties fragment edit it live, and
 * stores and applies it when Apply is tapped. onCreate picks the view by the wallpaper's type,
 * links the parallax controller and audio recorder to it, wires the fragment's change, reset and
 * texture callbacks, and only then starts loading. onWallpaperLoaded hands the loaded properties
 * to the fragment, may start recording, hides the preview image and enables Apply. The lifecycle
 * methods pause, resume and destroy the view, parallax and recording in step with the activity,
 * and isLoading lets Back cancel a load that has not finished.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.registerForActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import io.wallpaperengine.wedata.Property
import io.wallpaperengine.weutil.AudioRecorder
import io.wallpaperengine.weutil.ParallaxController
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weviews.SceneWallpaperView
import io.wallpaperengine.weviews.VideoWallpaperView
import io.wallpaperengine.weviews.WallpaperControls
import io.wallpaperengine.wrapper.SceneLib

/**
 * Previews one wallpaper and hosts the WallpaperProperties fragment that edits its properties.
 */
class PreviewActivity : AppCompatActivity() {
    /**
     * Taken from the saved state on recreation, else from the launching intent;
     * onSaveInstanceState writes it back under the same key.
     */
    private lateinit var selectedWallpaper: WallpaperInfoSparse

    private lateinit var sceneLib: SceneLib
    /**
     * A SceneWallpaperView or a VideoWallpaperView, chosen in onCreate from the wallpaper's type;
     * everything else reaches it only through WallpaperControls.
     */
    private lateinit var wallpaperView: WallpaperControls
    private lateinit var propertiesFragment: WallpaperProperties
    private lateinit var parallaxController: ParallaxController
    private lateinit var ivPreview: ImageView
    private lateinit var btnApply: Button

    /**
     * The listener set in onCreate forwards each FFT frame to the wallpaper view.
     */
    private val audioRecorder = AudioRecorder()
    /**
     * Set only by startAudio, so onResume restarts recording only if it had been started; onPause
     * stops recording either way.
     */
    private var audioEnabled = false
    /**
     * True from the start of loadWallpaper until the load callback, so onBackPressed cancels only
     * a load still running.
     */
    private var isLoading = false

    /**
     * Registered while the activity is constructed, since result launchers must exist before it
     * starts; the fragment launches it, and a cancelled pick yields null, which is ignored.
     */
    private val textureChooser = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        arrayOf("image/*", "video/*")
    ) { uri ->
        if (uri != null)
            propertiesFragment.onTextureChooserResult(uri, contentResolver)
    }

    /**
     * Launched only from onWallpaperLoaded; a grant starts recording at once.
     */
    private val audioPermissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted)
            startAudio()
        else
            // A refusal is remembered so the permission is not asked for again.
            Util.storeBoolean(this, Util.PREF_KEY_IGNORE_AUDIO_RESPONSE, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The shared-element transition from the grid needs activity transitions requested before
        // the content is set.
        if (!intent.getBooleanExtra("skipTransition", false))
            window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        sceneLib = SceneLib()
        // The library is initialised first because the preview bitmap and type lookups below take
        // it.
        sceneLib.initLibrary(this)

        selectedWallpaper = if (savedInstanceState != null) {
            savedInstanceState.getSerializable("selectedWallpaper") as WallpaperInfoSparse
        } else {
            intent.getSerializableExtra("selectedWallpaper") as WallpaperInfoSparse
        }

        setContentView(R.layout.activity_preview)
        Util.applyEdgeToEdgeInsets(this, findViewById<View>(R.id.root), 7)

        title = selectedWallpaper.title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The preview image (the shared element) stays over the wallpaper until it has loaded
        ivPreview = findViewById(R.id.ivPreview)
        ivPreview.setImageBitmap(Util.getWallpaperPreviewBitmap(this, sceneLib, selectedWallpaper))

        // Only the type string "Scene" gets a SceneWallpaperView, which takes the library through
        // onCreated; any other type plays in a VideoWallpaperView.
        wallpaperView = if (Util.getWallpaperType(this, sceneLib, selectedWallpaper) == "Scene") {
            SceneWallpaperView(this).apply { onCreated(sceneLib) }
        } else {
            VideoWallpaperView(this).apply {
                lib = sceneLib
                // Local wallpapers are content Uris, played directly instead of from a package
                isLocalPlayer = selectedWallpaper.isLocal
            }
        }
        // Added below the preview image; the view's own touch listener does the alignment drag.
        findViewById<FrameLayout>(R.id.wallpaperContainer).addView(wallpaperView as View, 0)

        parallaxController = ParallaxController(this)
        // Linked before loading, but it gets its properties only once the wallpaper has loaded.
        parallaxController.linkWallpaper(wallpaperView)
        audioRecorder.setListener(object : AudioRecorder.Listener {
            override fun onAudioData(fft: FloatArray) {
                wallpaperView.sendAudioData(fft)
            }
        })

        // On recreation the fragment manager restores the existing fragment.
        propertiesFragment = if (savedInstanceState == null) {
            // On first start a new fragment is put into the properties container.
            WallpaperProperties().also {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.properties, it)
                    .commit()
            }
        } else {
            supportFragmentManager.findFragmentById(R.id.properties) as WallpaperProperties
        }
        // Each edit sends only the changed key, as a one-entry JSON object, to the view, and the
        // same one-entry map to the parallax controller.
        propertiesFragment.changeCallback = { key, property ->
            val changed = hashMapOf(key to property)
            wallpaperView.applyWallpaperProperties(Gson().toJson(changed))
            parallaxController.applyProperties(changed)
        }
        // Reset starts from the current properties and replaces every key that has a default, so
        // keys without one keep their values; the merged map then goes to the view and the
        // parallax controller, and into the fragment, whose preferences are reloaded to show it.
        propertiesFragment.resetCallback = {
            val properties = wallpaperView.getWallpaperProperties()
            for ((key, property) in wallpaperView.getDefaultWallpaperProperties())
                properties[key] = Property(property)
            wallpaperView.applyWallpaperProperties(Gson().toJson(properties))
            parallaxController.applyProperties(properties)
            propertiesFragment.properties = properties
            propertiesFragment.reloadPreferences()
        }
        propertiesFragment.registerTextureChooser(textureChooser)

        // Enabled once the wallpaper has loaded, since its properties exist only from then on
        btnApply = findViewById(R.id.btnApply)
        btnApply.setOnClickListener {
            // The properties are stored under the wallpaper's path before the apply call.
            Util.storeWallpaperProperties(this, selectedWallpaper.filePath, Gson().toJson(wallpaperView.getWallpaperProperties()))
            Util.callApplyWallpaper(this, wallpaperView as View, selectedWallpaper, false)
        }

        // Settings and rotation are given to the view before loading starts.
        wallpaperView.setGeneralSettings(Util.readGeneralSettings(this))
        @Suppress("DEPRECATION")
        wallpaperView.setScreenRotation(windowManager.defaultDisplay.rotation)
        // The callback is set before loadWallpaper so the end of the load cannot be missed.
        wallpaperView.setLoadCallback { onWallpaperLoaded() }
        isLoading = true
        wallpaperView.loadWallpaper(selectedWallpaper.filePath)
    }

    private fun onWallpaperLoaded() {
        isLoading = false
        // The fragment gets both the current and the default properties, which the reset callback
        // relies on.
        val properties = wallpaperView.getWallpaperProperties()
        propertiesFragment.properties = properties
        propertiesFragment.defaultProperties = wallpaperView.getDefaultWallpaperProperties()
        propertiesFragment.reloadPreferences()
        parallaxController.applyProperties(properties)

        // Audio is wanted only when the view supports it and the audio processing property is on;
        // a missing property falls back to false.
        if (wallpaperView.isSupportingAudioProcessing() &&
            Util.anyToBoolean(properties[WallpaperProperties.PROP_AUDIO_PROCESSING]?.value, false)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                startAudio()
            else if (!Util.getStoredBoolean(this, Util.PREF_KEY_IGNORE_AUDIO_RESPONSE))
                audioPermissionRequest.launch(Manifest.permission.RECORD_AUDIO)
        }

        // The preview image lies over the wallpaper, so hiding it reveals the loaded wallpaper.
        ivPreview.visibility = View.GONE
        btnApply.isEnabled = true
    }

    private fun startAudio() {
        audioEnabled = true
        audioRecorder.startAudioListener()
    }

    override fun onResume() {
        super.onResume()
        // The view, parallax and recording are resumed together, matching the order undone in
        // onPause.
        wallpaperView.onResumeWallpaper()
        parallaxController.resume()
        if (audioEnabled)
            audioRecorder.startAudioListener()
    }

    override fun onPause() {
        super.onPause()
        wallpaperView.onPauseWallpaper()
        parallaxController.pause()
        // Stopped even if never started; audioEnabled stays set, so onResume starts it again.
        audioRecorder.stopAudioListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        wallpaperView.onDestroyWallpaper()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("selectedWallpaper", selectedWallpaper)
    }

    override fun onBackPressed() {
        if (isLoading)
            // The load is cancelled before super.onBackPressed, so it stops before the activity
            // finishes.
            wallpaperView.cancelLoadingWallpaper()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow acts like Back, cancelling an unfinished load too.
        onBackPressed()
        return true
    }
}
