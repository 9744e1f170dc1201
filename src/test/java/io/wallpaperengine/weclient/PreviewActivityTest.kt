package io.wallpaperengine.weclient

import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import io.wallpaperengine.wedata.Property
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weviews.SceneWallpaperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val blue = WallpaperInfoSparse().apply { title = "Plain Blue"; filePath = "official/plain_blue.mpkg"; isOfficial = true }

    // A switch with one dependant shown and one hidden by its condition, and the alignment combo
    private val props = """{"sw":{"text":"Switch","type":"bool","value":true,"order":0},
        "dep":{"text":"Dep","type":"slider","value":5,"min":0,"max":10,"order":1,"condition":"sw.value"},
        "inv":{"text":"Inv","type":"textinput","value":"a","order":2,"condition":"sw.value == false"},
        "alignment":{"text":"Align","type":"combo","value":0,"order":3,"options":[{"value":0,"label":"Cover"},{"value":4,"label":"Free"}]}}"""

    /**
     * Opens the preview of a scene and plays the GL thread's part of its load, which needs a
     * surface: the view's properties, then the load callback.
     */
    private fun loaded(): Pair<PreviewActivity, SceneWallpaperView> {
        // Loads the official plain blue package, which is a scene.
        val intent = Intent(app, PreviewActivity::class.java).putExtra("selectedWallpaper", blue).putExtra("skipTransition", true)
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        val view = activity.findViewById<FrameLayout>(R.id.wallpaperContainer).getChildAt(0) as SceneWallpaperView
        // The view's properties are built from these defaults, one Property per key, so reset has
        // defaults to return to.
        view.defaultProperties = Util.getPropertiesFromJson(props)
        view.properties = HashMap(view.defaultProperties!!.mapValues { Property(it.value) })
        (SceneWallpaperView::class.java.getDeclaredField("loadCallback").apply { isAccessible = true }.get(view) as Runnable).run()
        return activity to view
    }

    private fun fragment(activity: PreviewActivity) = activity.supportFragmentManager.findFragmentById(R.id.properties) as WallpaperProperties

    @Test
    fun tappingAGridWallpaperOpensItsPreview() {
        Util.storeBoolean(app, Util.PREF_KEY_HAS_SHOWN_TOS_ALERT, true)
        val browse = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        // Idles so the grid has its items before getChildAt(0); otherwise the lookup returns null.
        shadowOf(Looper.getMainLooper()).idle()
        val item = browse.findViewById<RecyclerView>(R.id.rvWallpapers).getChildAt(0)
        item.findViewById<View>(R.id.ibWallpaper).performClick()

        val intent = shadowOf(browse).nextStartedActivity
        val wallpaper = intent.getSerializableExtra("selectedWallpaper") as WallpaperInfoSparse
        assertEquals(item.findViewById<TextView>(R.id.tvTitle).text, wallpaper.title)
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        assertEquals(wallpaper.title, preview.title)
        assertTrue(preview.findViewById<FrameLayout>(R.id.wallpaperContainer).getChildAt(0) is SceneWallpaperView)
    }

    @Test
    fun loadedPropertiesShowWithConditionsAndChangesReachTheView() {
        val (activity, view) = loaded()
        val fragment = fragment(activity)
        assertTrue(fragment.findPreference<SwitchPreference>("sw")!!.isChecked)
        assertTrue(fragment.findPreference<Preference>("dep")!!.isVisible)
        assertFalse(fragment.findPreference<Preference>("inv")!!.isVisible)
        // The still preview image is hidden once the load callback has run.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivPreview).visibility)

        // The change goes to the view as JSON, which sets its alignment mode
        fragment.findPreference<ListPreference>("alignment")!!.callChangeListener("4.0")
        // Mode 4 is the "Free" option of the alignment combo.
        assertEquals(4, view.alignmentMode)
    }

    @Test
    fun applyStoresThePropertiesAndSelectsTheWallpaper() {
        val (activity, view) = loaded()
        // Changed on the view's own map, so apply must read the view's properties, not the
        // preference screen's.
        view.properties!!["sw"]!!.value = false
        activity.findViewById<Button>(R.id.btnApply).performClick()

        val stored = Util.getPropertiesFromJson(Util.readWallpaperProperties(app, blue.filePath)!!)
        assertEquals(false, stored["sw"]!!.value)
        assertEquals(blue.filePath, Util.getStoredString(app, Util.PREF_KEY_SELECTED_WALLPAPER))
        // Applying also opens the system live wallpaper chooser.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun resetRestoresTheDefaults() {
        val (activity, view) = loaded()
        val fragment = fragment(activity)
        fragment.findPreference<ListPreference>("alignment")!!.callChangeListener("4.0")
        val screen = fragment.preferenceScreen
        (0..1).map { screen.getPreference(it) as PreferenceCategory }
            .single { it.title == app.getString(R.string.properties_category_reset) }.getPreference(0).performClick()

        assertEquals(0, view.alignmentMode)
        // The restored value is the double 0.0, not the int 0.
        assertEquals(0.0, view.getWallpaperProperties()["alignment"]!!.value)
        assertEquals("0.0", fragment.findPreference<ListPreference>("alignment")!!.value)
    }
}
