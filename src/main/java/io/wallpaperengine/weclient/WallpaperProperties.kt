/*
 * Builds an Android settings screen from a map of wallpaper properties and writes each user edit
 * back into the matching Property object. reloadPreferences rebuilds the whole screen: it parses
 * each property's visibility condition into dependency lists, creates one widget per property
 * type, then calls relinkPreferences to attach change listeners. The listeners convert widget
 * values back into property values, toggle the visibility of dependent widgets and report each
 * change through changeCallback. Texture pickers hand off to an externally registered file
 * chooser, whose result comes back through onTextureChooserResult and then preferenceFileCallback.
 */
package io.wallpaperengine.weclient

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Html

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.launch
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat

import io.wallpaperengine.wedata.Property
import io.wallpaperengine.weutil.FilePickerPreference
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.wrapper.SceneLib

import java.io.InputStream
import java.util.Locale
import kotlin.math.pow

class WallpaperProperties : PreferenceFragmentCompat() {
    /**
     * Supplies localized strings through getLocalization; it is initialized and given the device
     * language in onCreatePreferences, before any text is looked up.
     */
    private var lib: SceneLib = SceneLib()

    /**
     * Keyed by property key, which is also used as the preference key. The change listeners mutate
     * these Property objects in place, so callers holding the same map see the edits.
     */
    var properties: HashMap<String, Property> = hashMapOf()
    /**
     * Only read when building texture pickers, to give them a default value.
     */
    var defaultProperties: HashMap<String, Property> = hashMapOf()
    /**
     * Looked up before the library, so an entry here overrides the library's text for the same
     * key.
     */
    var customLocalizations: HashMap<String, String> = hashMapOf()
    /**
     * Created once in onCreatePreferences and reused by every reload; reloadPreferences
     * dereferences it with !!, so it must exist before the first reload.
     */
    private var mainCategory: PreferenceCategory? = null

    /**
     * Receives the key and the already-updated Property after every accepted widget change, and
     * also when parallax is forced off on devices without a gyroscope.
     */
    var changeCallback: ((String, Property) -> Unit)? = null
    var resetCallback: (() -> Unit)? = null
    /**
     * Reassigned on each texture picker click, so the next chooser result updates the picker that
     * was clicked last.
     */
    var preferenceFileCallback: ((Uri, String) -> Unit)? = null

    /**
     * Kept so that later calls to reloadPreferences inflate the same subtree of the XML resource.
     */
    private var rootKey: String? = null

    companion object {
        const val PROP_SCHEME_COLOR = "schemecolor"
        const val PROP_PARALLAX = "mobileparallax"
        const val PROP_PARALLAX_STRENGTH = "mobileparallaxstrength"
        const val PROP_AUDIO_PROCESSING = "audioprocessing"
        const val PROP_MOTION_RESPONSE = "mobilemotionresponse"
        const val PROP_ALIGNMENT = "alignment"
        const val PROP_ALIGNMENT_POSITION = "alignmentposition"
        const val PROP_ALIGNMENT_ORIENTATION = "alignmentorientation"
        const val PROP_ALIGNMENT_FREE_TRANSFORM_MATRIX = "alignmentfreexform"
        const val PROP_ALIGNMENT_FREE_TRANSFORM_MATRIX_LANDSCAPE = "alignmentfreexformlandscape"
        const val PROP_ALIGNMENT_POSITION_LANDSCAPE = "alignmentpositionlandscape"
        const val PROP_ALIGNMENT_FLIP_H = "alignmentfliph"
        const val PROP_RATE = "rate"
        const val PROP_PIXEL_ART_OPTIMIZATION = "pixelartoptimization"

        const val PROP_WEC_ENABLED = "wec_e"
        const val PROP_WEC_CONTRAST = "wec_con"
        const val PROP_WEC_BRIGHTNESS = "wec_brs"
        const val PROP_WEC_SATURATION = "wec_sa"
        const val PROP_WEC_HUE_SHIFT = "wec_hue"

        const val PLAYLIST_MODE = "playlist_mode"
        const val PLAYLIST_DURATION = "playlist_duration"
        const val PLAYLIST_DEFAULT_DURATION = 30
        const val PLAYLIST_MODE_SORTED = "sorted"
        const val PLAYLIST_MODE_RANDOM = "random"
        const val PLAYLIST_MODE_TIME_OF_DAY = "timeOfDay"
        const val PLAYLIST_MODE_DAY_OF_WEEK = "dayOfWeek"

        const val VALUE_ALIGNMENT_ORIENTATION_LANDSCAPE = "landscape"
        const val VALUE_ALIGNMENT_ORIENTATION_PORTRAIT = "portrait"

        const val VALUE_COVER_INDEX = 0
        const val VALUE_FILL_INDEX = 1
        const val VALUE_FREE_INDEX = 2
        const val VALUE_FREE_INDEX_SCENE = 4

        /**
         * Parallax combo values are compared as truncated integers; this class only acts on the
         * scroll index itself.
         */
        const val VALUE_PARALLAX_DISABLED_INDEX = 0
        const val VALUE_PARALLAX_GYRO_INDEX = 1
        const val VALUE_PARALLAX_GYRO_FREE_INDEX = 3
        const val VALUE_PARALLAX_SCROLL_INDEX = 2

        const val GENERAL_PROP_TOUCH_INPUT = "general_touch_input"

        const val GENERAL_PROP_LOG_ERRORS = "general_log_errors"
        const val GENERAL_PROP_AUTO_CONNECT = "general_auto_connect"
        const val GENERAL_PROP_COLORS_API = "general_colors_api"
        const val GENERAL_PROP_HAS_SHOWN_SCROLL_WARNING = "general_has_shown_scroll_warning"

        const val GENERAL_PROP_MATCH_PREVIEW = "general_match_preview"
        const val GENERAL_PROP_FPS = "general_fps"
        const val GENERAL_PROP_POWER_SAVE = "general_power_save"
        const val GENERAL_DEFAULT_MAX_FPS = 30
    }

    /**
     * One dependent widget: keyName is the controlling property, and invert flips the computed
     * visibility, so the widget shows when the controller is off.
     */
    private class PropertyDependencyConfig {
        var preference: Preference? = null
        var keyName: String = ""
        var invert: Boolean = false
    }

    /**
     * Maps a controlling property key to the widgets whose visibility follows it. It is cleared
     * and rebuilt on every reload.
     */
    private val propertyDependencyLists: HashMap<String, MutableList<PropertyDependencyConfig>> = hashMapOf()

    /**
     * The order matters: the library must be initialized with a language before reloadPreferences
     * localizes titles, and mainCategory must exist before reloadPreferences dereferences it.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        this.rootKey = rootKey

        val language = Locale.getDefault().toLanguageTag()

        // init the library and set the appropriate language
        this.lib.initLibrary(requireContext())
        this.lib.setLanguage(language)

        // create the general category
        this.mainCategory = PreferenceCategory(requireContext())
        reloadPreferences()
    }

    /**
     * Falls back from custom text to library text to an empty string, so callers never receive
     * null.
     */
    private fun localizeText(key: String): String {
        return this.customLocalizations[key] ?: this.lib.getLocalization(key) ?: ""
    }

    /**
     * Attaches a change listener to every widget in the main category whose key is still in
     * properties; widgets with unknown keys are skipped. This is safe to call again after
     * properties is replaced, because each listener captures the Property that is current at link
     * time.
     */
    fun relinkPreferences() {
        if (this.mainCategory == null)
            return

        for (i in 0 until this.mainCategory?.preferenceCount!!) {
            val preference = this.mainCategory!!.getPreference(i)
            if (!this.properties.containsKey(preference.key))
                continue

            val property: Property = properties[preference.key]!!
            var reinstated = false
            // If a texture picker's value is not the same reference as the stored property value,
            // the picker's value and label are copied into the property. Once the listener is
            // attached, the change is replayed so that changeCallback also sees it.
            if (property.type == "scenetexture") {
                val pickerValue = (preference as FilePickerPreference).value
                if (pickerValue !== property.value) {
                    property.value = pickerValue
                    property.valueLabel = preference.valueLabel
                    reinstated = true
                }
            }
            // Returning true lets the widget accept the new value. Each branch converts the
            // widget's raw value into the form that property type stores.
            preference.setOnPreferenceChangeListener { changed, newValue ->
                when (property.type) {
                    "bool" -> {
                        property.value = newValue

                        // enable or disable dependent preferences
                        if (propertyDependencyLists.containsKey(changed.key))
                            for (dep in propertyDependencyLists[changed.key]!!) {
                                if (dep.preference != null) {
                                    // For example, if the switch is turned on, a dependent with
                                    // invert false becomes visible, and one with invert true
                                    // becomes hidden.
                                    dep.preference!!.isVisible = newValue as Boolean? ?: false
                                    if (dep.invert)
                                        dep.preference!!.isVisible = !dep.preference!!.isVisible
                                }
                            }
                    }
                    "color" -> property.value = Util.color24ToNormalizedVec3(newValue as Int)
                    "textinput" -> property.value = newValue.toString()
                    "scenetexture" -> property.value = newValue.toString()
                    "slider" -> {
                        // The seek bar holds scaled integers. With precision 2 the factor is 10,
                        // so a bar position of 5 is stored as 0.5. A missing precision gives
                        // factor 1, so the bar position is stored as is.
                        val factor = 10.0.pow(((property.precision ?: 1) - 1)).toFloat()
                        property.value = (newValue as Int / factor)
                    }
                    "combo" -> {
                        if (changed.key == PROP_PARALLAX) {
                            // Option values are stringified numbers and may look like "2.0", so
                            // they are parsed as Double before truncating.
                            val comboValue = (newValue as String).toDouble().toInt()

                            // The scroll parallax hint is shown only once per install, tracked by
                            // a general-settings flag.
                            if (comboValue == VALUE_PARALLAX_SCROLL_INDEX) {
                                val hasShownWarning = Util.readGeneralSettingsBoolean(
                                    requireContext(),
                                    GENERAL_PROP_HAS_SHOWN_SCROLL_WARNING,
                                    false
                                )

                                if (!hasShownWarning) {
                                    // The flag is stored before the dialog is shown, so the hint
                                    // will not appear again even if the dialog is dismissed at
                                    // once.
                                    Util.storeBoolean(
                                        requireContext(),
                                        GENERAL_PROP_HAS_SHOWN_SCROLL_WARNING,
                                        true
                                    )

                                    val alertDialogBuilder = AlertDialog.Builder(requireContext())
                                    alertDialogBuilder
                                        .setTitle(getString(R.string.properties_scroll_hint_title))
                                        .setMessage(getString(R.string.properties_scroll_hint_body))
                                        .setCancelable(true)
                                        .setPositiveButton(getString(android.R.string.ok))
                                        { dialog, _ ->
                                            dialog.cancel()
                                        }
                                    alertDialogBuilder.create().show()
                                }
                            }
                        }

                        // String-valued combos keep the raw entry value. Numeric ones store the
                        // parsed index as a Double, the type the option values and the visibility
                        // restore in reloadPreferences use.
                        if (property.value is String)
                            property.value = newValue
                        else {
                            // For example, "2.0" parses to 2 and is stored as 2.0. Dependents are
                            // shown for any index other than 0.
                            val comboIndex = (newValue as String).toDouble().toInt()
                            property.value = comboIndex.toDouble()

                            // enable or disable dependent preferences
                            if (propertyDependencyLists.containsKey(changed.key))
                                for (dep in propertyDependencyLists[changed.key]!!) {
                                    if (dep.preference != null) {
                                        dep.preference!!.isVisible = comboIndex != 0
                                        if (dep.invert)
                                            dep.preference!!.isVisible = !dep.preference!!.isVisible
                                    }
                                }
                        }
                    }
                    else -> property.value = newValue
                }

                // Called only after the property has been updated, so the receiver sees the new
                // value.
                this.changeCallback?.invoke(changed.key, property)

                true
            }

            // tripwire for texture properties
            if (reinstated) {
                // Must run after setOnPreferenceChangeListener above, otherwise the replayed value
                // would not reach the new listener.
                preference.callChangeListener((preference as FilePickerPreference).value)
            }
        }
    }

    /**
     * Rebuilds the whole screen from properties. It requires an attached activity and an existing
     * mainCategory, and it ends by relinking listeners and restoring the visibility of dependent
     * widgets.
     */
    fun reloadPreferences() {
        // create the preference layout from the XML declaration
        setPreferencesFromResource(R.xml.wallpaper_properties, rootKey)

        // reference the main category from the XML layout and clear the layout out
        this.mainCategory!!.isIconSpaceReserved = false
        this.mainCategory!!.title = getString(R.string.properties_category_general)
        this.mainCategory!!.isPersistent = false
        // The category's parent still belongs to the previous layout. Clearing the parent and then
        // the category detaches the old widgets before the category is added to the freshly
        // inflated screen.
        this.mainCategory!!.parent?.removeAll()
        this.mainCategory!!.removeAll()
        preferenceScreen.addPreference(this.mainCategory!!)

        val sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A missing gyroscope hides both parallax properties in the loop below.
        val useGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null

        // create the properties from the program object
        val sorted = this.properties.toList().sortedBy { (_, value) -> value.order }

        // First pass: turn each condition string into a dependency config. Controller lists are
        // created here so that the second pass can append to them without a null check.
        propertyDependencyLists.clear()
        val parsedDependencies = hashMapOf<String, PropertyDependencyConfig>()
        sorted.forEach {
            if (it.second.condition == null)
                return@forEach

            // The regex has three capture groups, so groupValues holds four entries, and optional
            // groups that do not match are empty strings. For example, "audio.value == false"
            // gives ["…", "audio", "==", "false"].
            val regex = Regex("([\\w_]+)\\.value[\\s]*(==|!=)?[\\s]*(true|false)?")
            val groups = regex.find(it.second.condition!!)?.groupValues ?: return@forEach
            if (groups.size <= 1)
                return@forEach

            val dependencyKey = groups[1]

            val dependConfig = PropertyDependencyConfig()
            dependConfig.keyName = dependencyKey

            // Invert results: "x.value" or "x.value == true" gives false; "== false" or "!= true"
            // gives true; "!= false" toggles twice and gives false. A "!=" with no literal after
            // it is ignored.
            if (groups.size > 3)
                if (groups[3] != "") {
                    if (groups[3] == "false")
                        dependConfig.invert = !dependConfig.invert

                    if (groups[2] == "!=")
                        dependConfig.invert = !dependConfig.invert
                }

            parsedDependencies[it.first] = dependConfig

            if (!propertyDependencyLists.containsKey(dependencyKey))
                propertyDependencyLists[dependencyKey] = mutableListOf()
        }

        sorted.forEach {
            // A literal "false" condition means the property is never shown, so no widget is built
            // for it.
            if (it.second.condition != null && it.second.condition == "false") { // zero-condition properties: these are never enabled
                return@forEach
            }

            // Only the parallax mode property triggers the callback. Setting it to 0.0 matches the
            // disabled index, so the receiver turns parallax off even though no widget exists.
            if (!useGyro && (it.first == PROP_PARALLAX || it.first == PROP_PARALLAX_STRENGTH)) { // ignore parallax properties if no gyro is available
                if (it.first == PROP_PARALLAX) {
                    it.second.value = 0.0 // disable parallax globally
                    this.changeCallback?.invoke(it.first, it.second)
                }
                return@forEach
            }

            var preference: Preference? = null
            when (it.second.type) {
                "textinput" -> {
                    val editTextPreference = EditTextPreference(requireContext(), null)
                    editTextPreference.text = Util.anyToString(it.second.value, "")
                    editTextPreference.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
                    preference = editTextPreference
                }
                "scenetexture" -> {
                    val filePickerPreference = FilePickerPreference(requireContext())
                    filePickerPreference.value = Util.anyToString(it.second.value, "")
                    filePickerPreference.valueLabel = it.second.valueLabel

                    filePickerPreference.setOnPreferenceClickListener {
                        try {
                            // Each click rebinds the shared callback to this picker. The picker's
                            // value and label are set first, and then its change listener receives
                            // the uri.
                            this.preferenceFileCallback = {
                                    uri, name ->
                                run {
                                    filePickerPreference.value = uri.toString()
                                    filePickerPreference.valueLabel = name
                                    filePickerPreference.callChangeListener(uri)
                                }
                            }
                            // If no chooser has been registered, launch throws and the catch
                            // ignores it, so the click does nothing.
                            this.chooser.launch()
                        } catch (_: Throwable) {
                            // ignored
                        }
                        true
                    }

                    // The default value is only set when the default map holds this key.
                    if (this.defaultProperties.containsKey(it.first))
                        filePickerPreference.defaultValue = Util.anyToString(this.defaultProperties[it.first]!!.value, "")

                    preference = filePickerPreference
                }
                "slider" -> {
                    val seekBarPreference = SeekBarPreference(requireContext())
                    // The same factor as in the listener, but as an integer. With precision 3, min
                    // 0 and max 1 become 0 and 100, and a value of 0.25 becomes 25.
                    val factor = 10.0.pow(((it.second.precision ?: 1) - 1)).toInt()
                    seekBarPreference.min = ((Util.anyToFloat(it.second.min, 0f)) * factor).toInt()
                    seekBarPreference.max =
                        (Util.anyToFloat(it.second.max, 100f) * factor).toInt()
                    seekBarPreference.value = (Util.anyToFloat(it.second.value, 0f) * factor).toInt()
                    seekBarPreference.showSeekBarValue = true
                    seekBarPreference.updatesContinuously = true
                    preference = seekBarPreference
                }
                "bool" -> {
                    val switchPreference = SwitchPreference(requireContext())
                    switchPreference.isChecked = Util.anyToBoolean(it.second.value, false)
                    preference = switchPreference
                }
                "color" -> {
                    val colorPreferenceCompat = ColorPreferenceCompat(requireContext(), null)
                    // The stored vector text is converted to a packed 24-bit color, and "0 0 0" is
                    // used when the value cannot be read.
                    colorPreferenceCompat.saveValue(Util.normalizedVec3ToColor24(it.second.value, "0 0 0"))
                    preference = colorPreferenceCompat
                }
                "combo" -> {
                    // A combo without options gets no widget, so it is also never linked or
                    // registered as a dependent.
                    if (it.second.options == null || it.second.options!!.isEmpty()) {
                        preference = null
                        return@forEach
                    }

                    val values = arrayListOf<CharSequence>()
                    val labels = arrayListOf<CharSequence>()

                    // The entry values are the options' stringified values, which is why the
                    // listener parses them as Double before truncating.
                    it.second.options?.forEach { opt ->
                        values.add(opt.value!!.toString())
                        labels.add(localizeText(opt.label))
                    }

                    val listPreference = ListPreference(requireContext())
                    listPreference.entryValues = values.toTypedArray()
                    listPreference.entries = labels.toTypedArray()
                    // The current value is stringified the same way as the entry values so that
                    // the list can select the matching entry.
                    listPreference.value = it.second.value.toString()
                    listPreference.dialogTitle = localizeText(it.second.text)
                    listPreference.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    preference = listPreference
                }
            }

            if (preference == null)
                return@forEach

            // A widget is registered as a dependent only once it actually exists. The controller's
            // list was created in the first pass, so the !! holds.
            if (parsedDependencies.containsKey(it.first)) {
                val config = parsedDependencies[it.first]!!
                config.preference = preference
                propertyDependencyLists[config.keyName]!!.add(config)
            }
            // Values live in the properties map and are reported through callbacks, so nothing is
            // written to shared preferences.
            preference.isPersistent = false
            preference.key = it.first
            preference.isIconSpaceReserved = false
            // Localized titles may contain HTML markup; it is rendered and then flattened to plain
            // text.
            preference.title = Html.fromHtml(
                localizeText(it.second.text),
                Html.FROM_HTML_MODE_LEGACY
            ).toString()

            this.mainCategory!!.addPreference(preference)
        }

        // relink all of our old preferences so that they stay functional
        relinkPreferences()

        // parse and re-set the visibility of dependent preferences
        sorted.forEach {
            // Applies the same visibility rule the listeners use, from the current property
            // values. Boolean values map directly, and Double values show dependents when the
            // value is nonzero.
            if (propertyDependencyLists.containsKey(it.first))
                for (dep in propertyDependencyLists[it.first]!!) {
                    if (dep.preference != null) {
                        if (it.second.value is Boolean)
                            dep.preference!!.isVisible = it.second.value as Boolean? ?: false
                        else if (it.second.value is Double)
                            dep.preference!!.isVisible = !(it.second.value as Double).toInt().equals(0)

                        if (dep.invert)
                            dep.preference!!.isVisible = !dep.preference!!.isVisible
                    }
                }
        }

        // Adds a separate category with a single entry that only forwards to resetCallback; the
        // reset logic itself is left to the receiver.
        val otherCategory = PreferenceCategory(requireContext())
        otherCategory.isIconSpaceReserved = false
        otherCategory.title = getString(R.string.properties_category_reset)
        otherCategory.isPersistent = false
        preferenceScreen.addPreference(otherCategory)

        val resetPreference = Preference(requireContext())
        resetPreference.isPersistent = false
        resetPreference.isIconSpaceReserved = false
        resetPreference.title = getString(R.string.properties_label_reset)
        resetPreference.setOnPreferenceClickListener {
            this.resetCallback?.invoke()
            true
        }
        otherCategory.addPreference(resetPreference)
    }

    /**
     * Must be set through registerTextureChooser before any texture picker is clicked.
     */
    private lateinit var chooser: ActivityResultLauncher<Unit>

    fun registerTextureChooser(chooser: ActivityResultLauncher<Unit>) {
        this.chooser = chooser
    }

    /**
     * Handles a chosen file. It reads its MIME type and display name, keeps read permission for
     * images and videos, and passes the file on only if it can be opened.
     */
    fun onTextureChooserResult(uri: Uri, cr: ContentResolver) {
        var name = uri.toString()
        var type = ""

        try {
            // A null MIME type is treated as "image". If getType throws, type stays empty, and the
            // callback below is skipped.
            type = cr.getType(uri)?.lowercase() ?: "image"

            val cursor = cr.query(uri, null, null, null, null)
            if (cursor != null) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Uses the first row of the query; if the query returns no cursor, name stays the
                // uri string.
                cursor.moveToFirst()
                name = cursor.getString(nameIndex)
                cursor.close()
            }

            try {
                // Persistent read permission is kept only for image and video types; if it is
                // refused, the exception is caught and the file is still handled.
                if (type.startsWith("image") || type.startsWith("video")) {
                    cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } catch (e: SecurityException) {
            }
        } catch (e: SecurityException) {
        }

        var inputStream: InputStream? = null
        try {
            // only hand the file over if it can actually be opened
            inputStream = cr.openInputStream(uri)
            // Reaching this line means openInputStream did not throw. The stream is not read; only
            // its opening is used as a check before handing the file over. preferenceFileCallback
            // must have been set by a picker click.
            if (type.startsWith("image") || type.startsWith("video")) {
                this.preferenceFileCallback!!.invoke(uri, name)
            }
        } catch (e: Exception) {
            // Any failure to open the file drops the result without updating a picker.
            return
        } finally {
            // Runs on both paths, including the early return.
            Util.closeQuietly(inputStream)
        }
    }
}
