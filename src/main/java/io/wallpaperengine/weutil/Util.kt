/*
 * Shared helpers for the app's screens and wallpaper service, all reached through Util's companion
 * object. One group pads views for edge-to-edge drawing and keeps a single tagged overlay behind
 * the status bar. Another stores collections as JSON strings and single values in the default
 * SharedPreferences, with each store/read pair sharing one key and each read falling back to an
 * empty default. Other helpers coerce loosely typed property values into numbers, colors and
 * matrices, and split playlist time. Media helpers ask SceneLib for a wallpaper's type first, then
 * read its metadata through the content resolver or through a byte-range reader into a package
 * file.
 */
package io.wallpaperengine.weutil

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.opengl.Matrix
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.wallpaperengine.weclient.LegalActivity
import io.wallpaperengine.weclient.PreviewActivity
import io.wallpaperengine.weclient.R
import io.wallpaperengine.weclient.WEWallpaperService
import io.wallpaperengine.wedata.GeneralSettingsInfo
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.wedata.PlaylistData
import io.wallpaperengine.wedata.Property
import io.wallpaperengine.wrapper.SceneLib

import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Has no instance state; every member lives in the companion object, so callers use Util.name
 * without creating a Util.
 */
class Util {
    companion object {
        /**
         * Passing false asks for light status bar icons and text, which suits a dark background
         * behind the bar.
         */
        fun makeStatusBarFrontColorWhite(activity: Activity) {
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).setAppearanceLightStatusBars(false)
        }

        /**
         * Bits for the flags argument of applyEdgeToEdgeInsets; combine them with or, for example
         * APPBAR or NAVBAR = 0b011 keeps both top and bottom padding.
         */
        const val EDGE_TO_EDGE_FLAG_APPBAR = 0b001
        const val EDGE_TO_EDGE_FLAG_NAVBAR = 0b010
        const val EDGE_TO_EDGE_FLAG_SOLID_STATUS_BAR = 0b100

        /**
         * Marks the one overlay view that applyStatusBarColor adds to the decor view, so later
         * inset passes find and reuse it instead of adding another.
         */
        private const val STATUS_BAR_TAG = "status_bar"

        /**
         * Replaces any insets listener already set on the view. Left and right padding always
         * follow the system bar and cutout insets, while top and bottom follow them only when
         * their flag bit is set.
         */
        fun applyEdgeToEdgeInsets(activity: Activity, view: View, flags: Int) {
            makeStatusBarFrontColorWhite(activity)

            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )

                // Start from the full inset, then zero whichever edge the caller did not opt into.
                var top = bars.top
                var bottom = bars.bottom

                if ((flags and EDGE_TO_EDGE_FLAG_APPBAR) == 0) top = 0
                if ((flags and EDGE_TO_EDGE_FLAG_NAVBAR) == 0) bottom = 0

                // The overlay height is the top inset minus the theme's action bar size when that
                // attribute resolves. For example, a 210 px top inset with a 147 px action bar
                // gives a 63 px overlay. If the attribute does not resolve, the overlay keeps the
                // whole top inset.
                if ((flags and EDGE_TO_EDGE_FLAG_SOLID_STATUS_BAR) != 0) {
                    val tv = TypedValue()
                    var actionBarHeight = bars.top
                    if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        actionBarHeight = bars.top - TypedValue.complexToDimensionPixelSize(
                            tv.data,
                            activity.resources.displayMetrics
                        )

                    // Runs on every insets dispatch, so the overlay height follows inset changes
                    // such as rotation or cutout changes.
                    applyStatusBarColor(activity, actionBarHeight)
                }

                v.setPadding(
                    bars.left,
                    top,
                    bars.right,
                    bottom
                )

                // Consuming the insets stops them from reaching the view's children, so nested
                // views do not add the same padding again.
                WindowInsetsCompat.CONSUMED
            }
        }

        /**
         * Looks up the tagged overlay in the decor view. An existing overlay is shown again, gets
         * a freshly loaded background and takes the new height. Otherwise a new overlay is built
         * and appended. Either way the returned view is the one now in the hierarchy.
         */
        private fun applyStatusBarColor(activity: Activity, height: Int): View {
            val newColor = AppCompatResources.getDrawable(activity, R.drawable.status_bar_background)
            val rootView = activity.window.decorView as ViewGroup
            val existingStatusBar = rootView.findViewWithTag<View>(STATUS_BAR_TAG)
            if (existingStatusBar != null) {
                // An overlay left GONE is made visible again so that this inset pass shows it.
                if (existingStatusBar.visibility == View.GONE) {
                    existingStatusBar.visibility = View.VISIBLE
                }

                existingStatusBar.background = newColor
                // The params are reassigned rather than only mutated, because setting layoutParams
                // is what makes the view lay out again at the new height.
                val layoutParams = existingStatusBar.layoutParams
                layoutParams.height = height
                existingStatusBar.layoutParams = layoutParams
                return existingStatusBar
            }

            // Added as the last child, so it draws on top of the decor view's earlier children.
            val statusBar = createStatusBarView(activity.window.context, newColor, height)
            rootView.addView(statusBar)

            return statusBar
        }

        /**
         * Builds a full-width view of the given height, tagged with STATUS_BAR_TAG so
         * applyStatusBarColor can find it again.
         */
        private fun createStatusBarView(context: Context, statusBarBackground: Drawable?, height: Int): View {
            val statusBar = View(context)
            statusBar.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
            )
            statusBar.background = statusBarBackground
            statusBar.tag = STATUS_BAR_TAG

            return statusBar
        }

        const val URL_HOMEPAGE = "https://www.vendor-site.example"
        const val URL_CONNECTION_HELP = "https://help.vendor-site.example/mobile/pairing.html"
        const val URL_TECHNICAL_HELP = "https://help.vendor-site.example/mobile/faq.html"
        const val URL_APP_UPDATE_HELP = "https://www.vendor-site.example/android/"

        /**
         * Relative asset paths; showTosOrPP passes four of them to LegalActivity as the "page"
         * extra.
         */
        const val HTML_ASSET_INFORMATION_COLLECTED = "html/information_collected_zh-CN.html"
        const val HTML_ASSET_INFORMATION_SHARED = "html/information_shared_zh-CN.html"
        const val HTML_ASSET_PRIVACY = "html/privacy.html"
        const val HTML_ASSET_PRIVACY_HANS = "html/privacy_hans.html"
        const val HTML_ASSET_THIRDPARTY = "html/thirdpartynotices.html"
        const val HTML_ASSET_TOS = "html/tos.html"
        const val HTML_ASSET_TOS_HANS = "html/tos_hans.html"

        /**
         * The anonymous TypeToken subclass keeps the generic argument, so Gson builds Property
         * values rather than generic maps. It is built once and reused by getPropertiesFromJson.
         */
        val tPropertyHashMap: Type = object : TypeToken<HashMap<String, Property>>() {}.type

        /**
         * Avoids repeating the manufacturer when the model already starts with it, ignoring case.
         * For example, manufacturer "acme" with model "Acme X1" gives "Acme X1", and with model
         * "X1" gives "Acme X1".
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
                capitalize(model)
            } else {
                capitalize(manufacturer) + " " + model
            }
        }

        /**
         * Only the first character is changed; the rest of the string is kept as is. Null and
         * empty input both give "".
         */
        private fun capitalize(s: String?): String {
            if (s == null || s.isEmpty()) {
                return ""
            }
            val first = s[0]
            return if (first.isUpperCase()) {
                s
            } else {
                first.uppercaseChar().toString() + s.substring(1)
            }
        }

        /**
         * Creates the identifier on the first call and returns the same stored value on every
         * later call. A missing or empty stored value counts as absent.
         */
        fun getWEUUID(context: Context): String {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val uuid = shared.getString("transferUUID", "")
            if (!uuid.isNullOrEmpty())
                return uuid

            // An uppercased random UUID string of 36 characters. commit() writes it synchronously,
            // so it is persisted before this method returns it.
            val newUUID = UUID.randomUUID().toString().uppercase()
            with(shared.edit()) {
                putString("transferUUID", newUUID)
                commit()
            }

            return newUUID
        }

        const val PREF_KEY_SELECTED_WALLPAPER = "selectedWallpaper"
        const val PREF_KEY_HAS_ASKED_NOTIF = "hasAskedForNotificationPermissionGoogleIsSoIncompetent"
        const val PREF_KEY_HAS_SHOWN_ALIGN_OVERLAY = "hasShownAlignOverlay"
        const val PREF_KEY_HAS_SHOWN_EXTENDED_STORAGE_ALERT = "hasShownExtendedStorageAlert"
        const val PREF_KEY_HAS_SHOWN_LOCKSCREEN_WARNING = "hasShownLockscreenWarning"
        const val PREF_KEY_HAS_SHOWN_TOS_ALERT = "hasShownTosAlert"
        const val PREF_KEY_IGNORE_AUDIO_RESPONSE = "ignoreAudioRecordingRequest"

        /**
         * Closes without reporting checked exceptions, but runtime exceptions from close() still
         * reach the caller. A null argument does nothing.
         */
        fun closeQuietly(closeable: AutoCloseable?) {
            try {
                closeable?.close()
            } catch (e: RuntimeException) {
                throw e
            } catch (ignored: Exception) {
                // ignored
            }
        }

        /**
         * Serializes the whole map into one JSON string under "transferPairings", replacing any
         * earlier value. commit() makes the write synchronous.
         */
        fun storePairings(context: Context, pairings: HashMap<String, PairedServer>) {
            val jsonParsed = Gson().toJson(pairings)

            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("transferPairings", jsonParsed)
                commit()
            }
        }

        /**
         * A missing key reads as "{}", which decodes to an empty map. JSON that Gson cannot parse
         * into the declared type also gives an empty map rather than an exception.
         */
        fun readPairings(context: Context): HashMap<String, PairedServer> {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val jsonParsed = shared.getString("transferPairings", "{}")

            // The type token is needed so Gson builds PairedServer values instead of generic maps.
            val tPairedServerHashMap = object : TypeToken<HashMap<String, PairedServer>>() {}.type
            val dftValue = HashMap<String, PairedServer>()
            return try {
                val gson = Gson()
                gson.fromJson(jsonParsed, tPairedServerHashMap)
            } catch (_: Exception) {
                dftValue
            }
        }

        /**
         * Stored under "playlistConfig" as a single JSON document and read back by readPlaylist.
         */
        fun storePlaylist(context: Context, playlistData: PlaylistData) {
            val jsonParsed = Gson().toJson(playlistData)

            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("playlistConfig", jsonParsed)
                commit()
            }
        }

        /**
         * A missing key reads as "{}", which Gson decodes into a PlaylistData holding no values
         * from JSON. A decoding failure returns a freshly constructed PlaylistData() instead.
         */
        fun readPlaylist(context: Context): PlaylistData {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val jsonParsed = shared.getString("playlistConfig", "{}")

            val dftValue = PlaylistData()
            return try {
                val gson = Gson()
                gson.fromJson(jsonParsed, PlaylistData.playlistDataType) as PlaylistData
            } catch (e: Exception) {
                dftValue
            }
        }

        /**
         * Stored under "externalWallpaperFiles" as a JSON array and read back by
         * readLocalWallpapers.
         */
        fun storeLocalWallpapers(context: Context, localWallpapers: ArrayList<LocalWallpaperSparse>) {
            val jsonParsed = Gson().toJson(localWallpapers)

            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("externalWallpaperFiles", jsonParsed)
                commit()
            }
        }

        /**
         * A missing key reads as "[]" and gives an empty list. Malformed JSON also gives an empty
         * list.
         */
        fun readLocalWallpapers(context: Context): ArrayList<LocalWallpaperSparse> {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val jsonParsed = shared.getString("externalWallpaperFiles", "[]")

            val tLocalWallpaperSparseArrayList = object : TypeToken<ArrayList<LocalWallpaperSparse>>() {}.type
            val dftValue = ArrayList<LocalWallpaperSparse>(0)
            return try {
                val gson = Gson()
                gson.fromJson(jsonParsed, tLocalWallpaperSparseArrayList)
            } catch (e: Exception) {
                dftValue
            }
        }

        /**
         * Stores the list of hidden identifiers as a JSON string array under
         * "hiddenOfficialWallpapers".
         */
        fun storeOfficialBlacklist(context: Context, localWallpapers: ArrayList<String>) {
            val jsonParsed = Gson().toJson(localWallpapers)

            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("hiddenOfficialWallpapers", jsonParsed)
                commit()
            }
        }

        /**
         * A missing key or unparsable JSON both give an empty list.
         */
        fun readOfficialBlacklist(context: Context): ArrayList<String> {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val jsonParsed = shared.getString("hiddenOfficialWallpapers", "[]")

            val tStringArrayList = object : TypeToken<ArrayList<String>>() {}.type
            val dftValue = ArrayList<String>(0)
            return try {
                val gson = Gson()
                gson.fromJson(jsonParsed, tStringArrayList)
            } catch (e: Exception) {
                dftValue
            }
        }

        /**
         * Stored under "manualDeviceConnections" as a JSON array and read back by
         * readManualDevices.
         */
        fun storeManualDevices(context: Context, manualDevices: ArrayList<ManualDeviceItem>) {
            val jsonParsed = Gson().toJson(manualDevices)

            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("manualDeviceConnections", jsonParsed)
                commit()
            }
        }

        /**
         * A missing key reads as "[]". Decoding failures return an empty list.
         */
        fun readManualDevices(context: Context): ArrayList<ManualDeviceItem> {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            val jsonParsed = shared.getString("manualDeviceConnections", "[]")

            val tManualDeviceItemArrayList = object : TypeToken<ArrayList<ManualDeviceItem>>() {}.type
            val dftValue = ArrayList<ManualDeviceItem>(0)
            return try {
                val gson = Gson()
                gson.fromJson(jsonParsed, tManualDeviceItemArrayList)
            } catch (e: Exception) {
                dftValue
            }
        }

        /**
         * A key that was never stored reads as false.
         */
        fun getStoredBoolean(context: Context, key: String): Boolean {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return shared.getBoolean(key, false)
        }

        fun storeBoolean(context: Context, key: String, value: Boolean) {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putBoolean(key, value)
                commit()
            }
        }

        /**
         * A null defaultValue falls back to 0. A key stored under a different type makes
         * SharedPreferences throw ClassCastException, which is not caught here.
         */
        fun getStoredInt(context: Context, key: String, defaultValue: Int? = null): Int {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return shared.getInt(key, defaultValue ?: 0)
        }

        fun storeInt(context: Context, key: String, value: Int) {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putInt(key, value)
                commit()
            }
        }

        /**
         * A missing key gives "" rather than null.
         */
        fun getStoredString(context: Context, key: String): String? {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return shared.getString(key, "")
        }

        fun storeString(context: Context, key: String, value: String) {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString(key, value)
                commit()
            }
        }

        /**
         * Each wallpaper has its own key, "wp_properties_" followed by the file path. Unlike
         * getStoredString, a missing entry returns null, so an unsaved wallpaper can be told apart
         * from one saved as empty.
         */
        fun readWallpaperProperties(context: Context, filePath: String): String? {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return shared.getString("wp_properties_" + filePath, null)
        }

        /**
         * Writes under the same per-path key that readWallpaperProperties reads, replacing any
         * earlier value for that path.
         */
        fun storeWallpaperProperties(context: Context, filePath: String, properties: String) {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            with(shared.edit()) {
                putString("wp_properties_" + filePath, properties)
                commit()
            }
        }

        /**
         * The contains check returns defaultValue for keys never written. A present key of another
         * type still throws ClassCastException.
         */
        fun readGeneralSettingsInt(context: Context, key: String, defaultValue: Int): Int {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return if (shared != null && shared.contains(key))
                shared.getInt(key, defaultValue)
            else
                defaultValue
        }

        fun readGeneralSettingsBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return if (shared != null && shared.contains(key))
                shared.getBoolean(key, defaultValue)
            else
                defaultValue
        }

        fun readGeneralSettingsString(context: Context, key: String, defaultValue: String): String {
            val shared = PreferenceManager.getDefaultSharedPreferences(context)
            return if (shared != null && shared.contains(key))
                shared.getString(key, defaultValue)!!
            else
                defaultValue
        }

        /**
         * Builds a new snapshot on each call, so settings changed afterwards are not reflected in
         * a returned object. Defaults: 30 fps, touch input on, power saving on, file logging off,
         * colors API "enabled".
         */
        fun readGeneralSettings(context: Context): GeneralSettingsInfo {
            return GeneralSettingsInfo().apply {
                maxFps = readGeneralSettingsInt(context, "general_fps", 30)
                touchInputEnabled = readGeneralSettingsBoolean(context, "general_touch_input", true)
                powerSavingEnabled = readGeneralSettingsBoolean(context, "general_power_save", true)
                logToFileEnabled = readGeneralSettingsBoolean(context, "general_log_errors", false)
                colorsApi = readGeneralSettingsString(context, "general_colors_api", "enabled")
            }
        }

        /**
         * Input that Gson rejects gives an empty map instead of an exception.
         */
        fun getPropertiesFromJson(properties: String): HashMap<String, Property> {
            val dftValue = HashMap<String, Property>()
            try {
                val gson = Gson()
                return gson.fromJson(properties, tPropertyHashMap)
            } catch (e: Exception) {
                // ignored
            }

            return dftValue
        }

        /**
         * Copies value and valueLabel into Property objects already present under the same key,
         * changing them in place, so every holder of those objects sees the new values. Keys
         * missing from properties are ignored, and entries whose value is null are skipped
         * entirely.
         */
        fun updatePropertyValues(properties: HashMap<String, Property>, newProperties: HashMap<String, Property>) {
            for (property in newProperties) {
                if (property.value.value != null) {
                    val currValue = properties[property.key]
                    if (currValue != null) {
                        currValue.value = property.value.value
                        currValue.valueLabel = property.value.valueLabel
                    }
                }
            }
        }

        /**
         * Inserts or replaces whole entries. Afterwards both maps hold the same Property
         * instances, so a later change through one map shows in the other.
         */
        fun extendProperties(properties: HashMap<String, Property>, newProperties: HashMap<String, Property>) {
            for (property in newProperties) {
                properties[property.key] = property.value
            }
        }

        /**
         * An existing key gets value and valueLabel copied even when they are null, unlike
         * updatePropertyValues. A missing key gets the new Property instance itself.
         */
        fun addPropertyOrUpdateValue(properties: HashMap<String, Property>, newProperties: HashMap<String, Property>) {
            for (property in newProperties) {
                if (properties[property.key] != null) {
                    properties[property.key]!!.value = property.value.value
                    properties[property.key]!!.valueLabel = property.value.valueLabel
                }
                else {
                    properties[property.key] = property.value
                }
            }
        }

        @JvmOverloads
        fun anyToFloat(v: Any?, defaultValue: Float? = null): Float {
            if (v is Float)
                return v
            if (v is Double)
                return v.toFloat()
            if (v is Int)
                return v.toFloat()
            if (v is Long)
                return v.toFloat()
            if (v is String)
                return v.toFloat()
            if (defaultValue != null)
                return defaultValue
            return 0F
        }

        /**
         * Double and Float are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. A Long
         * keeps only its low 32 bits. A String must be integer text, so "2.5" throws
         * NumberFormatException.
         */
        @JvmOverloads
        fun anyToInt(v: Any?, defaultValue: Int? = null): Int {
            if (v is Int)
                return v
            if (v is Double)
                return v.toInt()
            if (v is Float)
                return v.toInt()
            if (v is Long)
                return v.toInt()
            if (v is String)
                return v.toInt()
            if (defaultValue != null)
                return defaultValue
            return 0
        }

        /**
         * Any nonzero number gives true. A String is not parsed; it falls through to defaultValue,
         * or to false when that is null.
         */
        fun anyToBoolean(v: Any?, defaultValue: Boolean?): Boolean {
            if (v is Boolean)
                return v
            if (v is Float)
                return v != 0F
            if (v is Double)
                return v != 0.0
            if (v is Int)
                return v != 0
            if (v is Long)
                return v != 0L
            if (defaultValue != null)
                return defaultValue
            return false
        }

        /**
         * Any non-null value goes through toString, so a Double 1.0 gives "1.0". Null gives
         * defaultValue, or "" when that is null too.
         */
        fun anyToString(v: Any?, defaultValue: String?): String {
            if (v is String)
                return v
            if (v != null)
                return v.toString()
            return defaultValue ?: ""
        }

        /**
         * Expects exactly 16 space-separated floats in one string, written to m from index 0, so m
         * needs at least 16 slots. Any other token count and any non-string value reset m to the
         * identity matrix. A token that is not a number throws after the earlier tokens have
         * already been written.
         */
        fun anyToMatrix(v: Any?, m: FloatArray) {
            if (v is String) {
                val parsed = v.split(" ")
                if (parsed.size == 16) {
                    for (i in parsed.indices) {
                        m[i] = parsed[i].toFloat()
                    }

                    return
                }
            }

            Matrix.setIdentityM(m, 0)
        }

        /**
         * Produces the format anyToMatrix parses: each float in Kotlin's toString form, separated
         * by single spaces, with the trailing space trimmed. The identity matrix gives "1.0 0.0
         * 0.0 0.0 0.0 1.0 …".
         */
        fun matrixToString(v: FloatArray): String {
            return v.fold("", { acc, it ->
                "$acc$it "
            }).trim()
        }

        /**
         * Turns "r g b" floats in 0..1 into an opaque ARGB int; a non-string v parses defaultValue
         * instead. Each channel is multiplied by 255, truncated and capped at 255, then shifted
         * into red, green and blue in turn. For example, "1 0.5 0" gives 0xFF, 127 and 0, so
         * 0xFFFF7F00.
         */
        fun normalizedVec3ToColor24(v: Any?, defaultValue: String): Int {
            // The value is built as a Long so that setting the alpha bits does not involve the Int
            // sign bit; toInt() keeps the low 32 bits.
            var color = 0xFF000000
            var shift = 16
            val parsed = if (v is String) v else defaultValue
            for (s in parsed.split(" ")) {
                color = color or (minOf(0xFFL, (s.toFloat() * 255F).toLong()) shl shift)
                shift -= 8
            }

            return color.toInt()
        }

        /**
         * The reverse of normalizedVec3ToColor24, with alpha ignored. Each of red, green and blue
         * is divided by 255; for example, 0xFFFF7F00 gives "1.0 0.49803922 0.0".
         */
        fun color24ToNormalizedVec3(color: Int): String {
            var v = ""
            for (shift in 16 downTo 0 step 8)
                v += (((color shr shift) and 0xFF) / 255F)
                    .toString() + " "
            return v.trim()
        }

        /**
         * start is a day index from 0 to 6, and duration is a count of whole days.
         */
        class DayOfWeekInterval {
            var start: Int = 0
            var duration: Int = 0
        }

        /**
         * Splits a week into consecutive whole-day intervals, one per item, and returns the
         * interval of item playlistPosition. The item count is clamped to 1..7. Each item except
         * the last gets the remaining days divided by the remaining items, rounded down, and the
         * last item takes whatever is left. For 3 items: item 0 gets start 0 and 2 days, item 1
         * gets start 2 and 2 days, item 2 gets start 4 and 3 days.
         */
        fun computeDayOfWeekInterval(playlistPosition: Int, numberOfItems: Int): DayOfWeekInterval {
            val safeNumberOfItems = maxOf(1, minOf(7, numberOfItems))
            var spareTime = 1440 * 7 // total number of minutes in a week
            val result = DayOfWeekInterval()

            for (i in 0 until safeNumberOfItems) {
                // Days already handed out, computed as 7 minus the whole days still unassigned.
                result.start = 7 - (spareTime / 1440)

                if (i < safeNumberOfItems - 1) {
                    result.duration = (spareTime / 1440) / (safeNumberOfItems - i)
                }
                else {
                    result.duration = spareTime / 1440
                }

                spareTime -= result.duration * 1440

                // Any position outside 0 until the item count never matches, so the loop runs to
                // the end and returns the last item's interval.
                if (i == playlistPosition)
                    break
            }

            return result
        }

        /**
         * Splits the minutes of a day left after the existing items evenly between the new items
         * and the last existing item, rounding down. For example, 1000 minutes used with 2 new
         * items gives 440 / 3 = 146.
         */
        fun computeNewPlaylistItemLength(allButLastItemLength: Int, numberOfNewItems: Int): Int {
            return (1440 - allButLastItemLength) / (numberOfNewItems + 1)
        }

        /**
         * Cuts the centered square whose side is the shorter dimension, then scales it down to
         * croppedSize only if it is larger. For example, 1920x1080 starts at x 420, becomes
         * 1080x1080 and is then scaled to 384x384. A null bitmap gives null.
         */
        private fun cropBitmap(bitmap: Bitmap?, croppedSize: Int): Bitmap? {
            if (bitmap == null)
                return null

            val cropped = if (bitmap.width >= bitmap.height) {
                Bitmap.createBitmap(bitmap, bitmap.width / 2 - bitmap.height / 2, 0, bitmap.height, bitmap.height)
            } else {
                Bitmap.createBitmap(bitmap, 0, bitmap.height / 2 - bitmap.width / 2, bitmap.width, bitmap.width)
            }

            if (cropped.width > croppedSize) {
                return Bitmap.createScaledBitmap(cropped, croppedSize, croppedSize, true)
            }

            return cropped
        }

        /**
         * For a local file, the method first tries a video frame and falls back to decoding the
         * file as a still image, center-cropped to 384. For a package wallpaper it decodes the
         * preview image bytes that SceneLib returns, or returns null when there are none.
         */
        fun getWallpaperPreviewBitmap(context: Context, lib: SceneLib, wallpaper: WallpaperInfoSparse): Bitmap? {
            if (wallpaper.isLocal) {
                val uri = Uri.parse(wallpaper.filePath)
                val meta = MediaMetadataRetriever()
                try {
                    meta.setDataSource(context, uri)

                    // The time is in microseconds, so 1000 µs is 1 ms. OPTION_NEXT_SYNC picks the
                    // first sync frame at or after that time, scaled to fit 384x384 with the
                    // aspect ratio kept. Only an exception moves on to the image decode; a null
                    // frame is returned as it is.
                    return meta.getScaledFrameAtTime(1000 * 1L, MediaMetadataRetriever.OPTION_NEXT_SYNC, 384, 384)
                } catch (e: Exception) {
                    // ignored
                } finally {
                    meta.release()
                }

                var bitmap: Bitmap? = null
                try {
                    val fileStream = context.contentResolver.openInputStream(uri)
                    try {
                        bitmap = BitmapFactory.decodeStream(fileStream)
                        bitmap = cropBitmap(
                            bitmap,
                            384
                        )
                    } finally {
                        // The stream is closed even when decoding throws. openInputStream may
                        // return null, in which case decodeStream yields null and cropBitmap
                        // passes that null on.
                        fileStream?.close()
                    }
                } catch (e: Exception) {
                    // ignored
                }
                return bitmap
            }
            else {
                val wePreviewCover = lib.getWallpaperInfoPreviewBitmap(wallpaper.filePath)
                if (wePreviewCover != null)
                    return BitmapFactory.decodeByteArray(wePreviewCover, 0, wePreviewCover.size)

                return null
            }
        }

        fun getWallpaperType(context: Context, lib: SceneLib, wallpaper: WallpaperInfoSparse): String? {
            val wallpaperType = lib.getWallpaperType(wallpaper.filePath)
            if (wallpaperType == null) {
                try {
                    val uri = Uri.parse(wallpaper.filePath)
                    val ftype = context.contentResolver.getType(uri)?.lowercase() ?: ""
                    if (ftype.startsWith("image")) {
                        return "Image"
                    } else if (ftype.startsWith("video")) {
                        return "Video"
                    }
                } catch (e: Exception) {
                    // ignored
                }
            }

            return wallpaperType
        }

        /**
         * Scene wallpapers report SceneLib's resolution. For other wallpapers, an image MIME type
         * is decoded first to read its size, and then the metadata retriever is tried as well. As
         * soon as setDataSource succeeds, the retriever replaces that result with its own values.
         */
        fun getWallpaperResolution(context: Context, lib: SceneLib, wallpaper: WallpaperInfoSparse): Point? {
            val wallpaperType = lib.getWallpaperType(wallpaper.filePath)
            if (wallpaperType == "Scene")
                return lib.getWallpaperResolution(wallpaper.filePath)

            var result: Point? = null
            try {
                val uri = Uri.parse(wallpaper.filePath)
                val ftype = context.contentResolver.getType(uri)?.lowercase() ?: ""
                if (ftype.startsWith("image")) {
                    val fileStream = context.contentResolver.openInputStream(uri)
                    try {
                        val bitmap = BitmapFactory.decodeStream(fileStream)

                        // If decodeStream returns null, the width read throws. The catch below
                        // then leaves result as a Point of 0 by 0.
                        result = Point()
                        result.x = bitmap.width
                        result.y = bitmap.height
                        bitmap.recycle()
                    } finally {
                        try {
                            fileStream?.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
                // ignored
            }

            // Releasing the retriever also closes the package reader handed to it.
            val meta = MediaMetadataRetriever()
            try {
                // A package video is read from its byte range inside the file under filesDir; the
                // offsets that SceneLib reports locate that range.
                if (wallpaperType == "Video") {
                    val virtualOffsets = lib.getWallpaperFileVirtualOffset(wallpaper.filePath)
                    if (virtualOffsets != null) {
                        meta.setDataSource(getMPKGVideoReader(
                            RandomAccessFile(context.filesDir.toString() + "/" + wallpaper.filePath, "r"),
                            virtualOffsets
                        ))
                    }
                }
                else {
                    meta.setDataSource(context, Uri.parse(wallpaper.filePath))
                }

                // A source that opens but has no video size keys reports 0 by 0, because missing
                // metadata is read as "0".
                result = Point()
                val w = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                result.x = (w ?: "0").toInt()
                val h = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                result.y = (h ?: "0").toInt()
            } catch (e: Exception) {
                // ignored
            } finally {
                meta.release()
            }

            return result
        }

        /**
         * Scenes report 0. For other wallpapers, frame count divided by duration in seconds,
         * rounded; for example, 900 frames over 30000 ms gives 30. Missing metadata or any failure
         * gives 0.
         */
        fun getWallpaperFPS(context: Context, lib: SceneLib, filePath: String): Int {
            val wallpaperType = lib.getWallpaperType(filePath)
            if (wallpaperType == "Scene")
                return 0

            val meta = MediaMetadataRetriever()
            try {
                if (wallpaperType == "Video") {
                    val virtualOffsets = lib.getWallpaperFileVirtualOffset(filePath)
                    if (virtualOffsets != null) {
                        meta.setDataSource(getMPKGVideoReader(
                            RandomAccessFile(context.filesDir.toString() + "/" + filePath, "r"),
                            virtualOffsets
                        ))
                    }
                }
                else {
                    meta.setDataSource(context, Uri.parse(filePath))
                }

                val numFrames = (meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT) ?: "0").toInt()
                val duration = (meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0").toInt()
                if (numFrames > 0 && duration > 0) {
                    return round(numFrames / (duration / 1000f)).toInt()
                }
            } catch (e: Exception) {
                // ignored
            } finally {
                meta.release()
            }

            return 0
        }

        const val URI_PROTOCOL_MPKG_VFS = "MPKG_VFS://"

        /**
         * Presents a byte range inside a larger file as a standalone media source. Positions are
         * relative to the range start, so with vOffset 4096 a read at 0 reads file byte 4096, and
         * the reported size is vSize. RandomAccessFile.read returns -1 at end of file, which
         * MediaDataSource takes as end of stream.
         */
        fun getMPKGVideoReader(reader: RandomAccessFile, offsets: VirtualFileRange): MediaDataSource {
            return object : MediaDataSource() {
                override fun close() {
                    reader.close()
                }

                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                    reader.seek(position + offsets.vOffset)
                    return reader.read(buffer, offset, size)
                }

                override fun getSize(): Long {
                    return offsets.vSize
                }
            }
        }

        /**
         * Formats minutes as hours and zero-padded minutes, without padding the hours: 75 gives
         * "1:15" and 1440 gives "24:00".
         */
        fun createDurationSummary(minutes: Int): String {
            val hours = minutes / 60
            val mins = minutes % 60
            return hours.toString() + ":" + mins.toString().padStart(2, '0')
        }

        /**
         * The selection is saved before either branch runs. If the live wallpaper service is
         * already active and no picker is forced, the method requests a reload and shows a
         * snackbar. Otherwise it opens the system live wallpaper picker preset to
         * WEWallpaperService, and shows an error dialog if no activity can start.
         */
        fun callApplyWallpaper(context: Context, snackView: View, wallpaper: WallpaperInfoSparse, forceOpenWallpaperView: Boolean) {
            storeString(context, PREF_KEY_SELECTED_WALLPAPER, wallpaper.filePath)

            val service = WEWallpaperService.instance
            if (!forceOpenWallpaperView && service != null && service.isLiveWallpaperActive) {
                service.requestWallpaperReload()
                Snackbar.make(snackView, context.getString(R.string.toast_wallpaper_applied), Snackbar.LENGTH_LONG).show()
            }
            else {
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(context, WEWallpaperService::class.java)
                )

                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle(context.getString(R.string.dialog_live_wallpaper_error_title))
                    alert.setMessage(context.getString(R.string.dialog_live_wallpaper_error_message))
                    alert.setCancelable(true)
                    alert.setPositiveButton(
                        context.getString(android.R.string.ok)
                    ) { dialog, _ -> dialog.cancel() }

                    alert.create().show()
                }
            }
        }

        /**
         * Clears the current wallpaper so the system default is shown.
         */
        fun resetToSystemWallpaper(context: Context) {
            val wallpaperManager = WallpaperManager.getInstance(context)
            wallpaperManager.clearWallpaper()
        }

        var holderDelegateHack: SurfaceHolder? = null

        /**
         * Reports only whether the Wi-Fi radio is enabled, not whether it is connected.
         */
        fun checkWifiOn(context: Context): Boolean {
            val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return wifiMgr.isWifiEnabled
        }

        /**
         * True when the active network uses Wi-Fi or Ethernet transport. A missing
         * ConnectivityManager, active network or capabilities object gives false.
         */
        fun checkWifiOnAndConnected(context: Context): Boolean {
            val cm = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
            if (cm == null)
                return false

            val active = cm.activeNetwork
            if (active == null)
                return false

            val nc = cm.getNetworkCapabilities(active)
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }

        /**
         * Calls the non-public isWifiApEnabled through reflection. A missing method, blocked
         * access or any other Throwable gives false.
         */
        fun checkWifiTetheringON(context: Context): Boolean {
            try {
                val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val method = manager.javaClass.getDeclaredMethod("isWifiApEnabled")
                method.isAccessible = true
                return method.invoke(manager) as Boolean
            } catch (ignored: Throwable) {}
            return false
        }

        /**
         * True means previewing may proceed: reqGlEsVersion is 0, or at least
         * 3.0. The major version sits in the upper 16 bits, so 0x30000 = 196608.
         */
        fun checkSupportedOGL(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = am.deviceConfigurationInfo
            return configurationInfo.reqGlEsVersion == 0 || configurationInfo.reqGlEsVersion >= 196608 // OpenGLES version 3.0 0b00000000000000110000000000000000
        }

        /**
         * Returns true once the preview activity is started. When the OpenGL ES check fails, it
         * shows an error dialog and returns false. With a transitionView, the launch uses a
         * shared-element transition named "wpPreview"; without one, it sets skipTransition and
         * uses basic options.
         */
        fun openWallpaperPreview(context: Activity, wallpaper: WallpaperInfoSparse, transitionView: View? = null): Boolean {
            if (checkSupportedOGL(context)) {
                val intent = Intent(context, PreviewActivity::class.java)
                intent.putExtra("selectedWallpaper", wallpaper)
                if (transitionView == null)
                    intent.putExtra("skipTransition", true)

                context.startActivity(intent, if (transitionView != null) ActivityOptions.makeSceneTransitionAnimation(
                    context,
                    transitionView,
                    "wpPreview"
                ).toBundle() else ActivityOptions.makeBasic().toBundle())
                return true
            } else {
                val alert = AlertDialog.Builder(context)
                alert.setTitle(context.getString(R.string.dialog_ogl_error_title))
                alert.setMessage(context.getString(R.string.dialog_ogl_error_message))
                alert.setCancelable(true)
                alert.setPositiveButton(
                    context.getString(android.R.string.ok)
                ) { dialog, _ -> dialog.cancel() }

                alert.create().show()
            }

            return false
        }

        /**
         * Appended to filesDir to give the log file path. log() writes to the file only while
         * logToFileEnabled is true.
         */
        const val LOG_RELATIVE_PATH = "/logs/applog.txt"
        var logToFileEnabled = false
        var logFilePath = ""

        /**
         * Must be called with enabled = true before log() can write to a file. Turning logging off
         * leaves logFilePath as it was.
         */
        fun setLogToFile(context: Context, enabled: Boolean) {
            logToFileEnabled = enabled
            if (logToFileEnabled) {
                logFilePath = context.filesDir.absolutePath + LOG_RELATIVE_PATH
            }
        }

        /**
         * Always writes to logcat. The file write is synchronized on the companion object, so
         * concurrent calls in this process append whole lines one at a time. Before appending, a
         * file over 1 MiB is emptied. Each line is a UTC timestamp to the minute, a colon and the
         * message. Any I/O error is swallowed.
         */
        fun log(str: String) {
            Log.v("WEERR", str)
            if (logToFileEnabled) {
                synchronized(this) {
                    try {
                        val file = File(logFilePath)
                        if (!file.exists()) {
                            file.parentFile?.mkdirs()
                            file.createNewFile()
                        }
                        // A file that cannot be written is skipped without any error.
                        if (file.canWrite()) {
                            if (file.length() > 1024*1024) { // 1MiB
                                // reset log file
                                RandomAccessFile(file, "rw").use { it.setLength(0) }
                            }

                            val utcTimeZone = TimeZone.getTimeZone("UTC")
                            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault())
                            utcFormat.timeZone = utcTimeZone

                            file.appendText("${utcFormat.format(Date())}: $str\n")
                        }
                    } catch (_: Exception) { } // ignored
                }
            }
        }

        /**
         * Turns a drag delta in pixels into a change of a 0..100 alignment percentage. The delta
         * is divided by the canvas overflow or gap along the free axis once the canvas is scaled
         * to the screen. The result is always clamped to 0..100, and an unknown mode returns
         * lastAlignment, also clamped.
         */
        fun updateAlignment(alignmentMode: Int, lastAlignment: Float, delta: PointF, isWide: Boolean, canvasWidth: Float, canvasHeight: Float, screenWidth: Float, screenHeight: Float): Float {
            val alignment: Float
            when (alignmentMode) {
                // Mode 0 covers the screen and uses the overflow. For a 1000x2000 canvas on a
                // 1080x1920 screen, not wide: the scaled height is 2160, the overflow is 240, and
                // a delta.y of 24 changes the alignment by -10.
                0 -> {
                    alignment = lastAlignment + if (!isWide) {
                        -100 * (delta.y / ((screenWidth / canvasWidth) * canvasHeight - screenHeight))
                    } else {
                        100 * (delta.x / ((screenHeight / canvasHeight) * canvasWidth - screenWidth))
                    }
                }
                // Mode 1 fits the canvas inside the screen and divides by the empty gap left
                // beside it on the other axis.
                1 -> {
                    alignment = lastAlignment + if (!isWide) {
                        -100 * (delta.x / (screenWidth - (screenHeight / canvasHeight) * canvasWidth))
                    } else {
                        100 * (delta.y / (screenHeight - (screenWidth / canvasWidth) * canvasHeight))
                    }
                }
                else -> alignment = lastAlignment
            }

            return max(0F, min(100F, alignment))
        }

        /**
         * Opens the URL with ACTION_VIEW. If no app handles it, ActivityNotFoundException reaches
         * the caller.
         */
        fun openURL(context: Context, url: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            ContextCompat.startActivity(context, intent, null)
        }

        /**
         * mkdir creates only the parent directory itself, so the parent's own parent must already
         * exist.
         */
        fun ensureDirectoriesExist(file: File) {
            if (file.parentFile == null || !file.parentFile!!.isDirectory) {
                file.parentFile?.mkdir()
            }
        }

        /**
         * Grants read and write access to the URI to every package with an activity that resolves
         * the chooser intent with MATCH_DEFAULT_ONLY.
         */
        fun grantChooserUriPermissions(context: Context, chooser: Intent, uri: Uri) {
            val resInfos: List<ResolveInfo> = context.packageManager.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)
            for (resInfo in resInfos) {
                context.grantUriPermission(
                    resInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        /**
         * The type string picks the page asset and title. Any value other than
         * "informationCollected", "informationShared" or "tos" opens the privacy page.
         */
        fun showTosOrPP(context: Context, type: String) {
            val intent = Intent(context, LegalActivity::class.java)
            when (type) {
                "informationCollected" -> {
                    intent.putExtra("page", HTML_ASSET_INFORMATION_COLLECTED)
                    intent.putExtra("title", context.getString(R.string.general_settings_information_collected))
                }
                "informationShared" -> {
                    intent.putExtra("page", HTML_ASSET_INFORMATION_SHARED)
                    intent.putExtra("title", context.getString(R.string.general_settings_information_shared))
                }
                "tos" -> {
                    intent.putExtra("page", HTML_ASSET_TOS_HANS)
                    intent.putExtra("title", context.getString(R.string.dialog_prompt_btn_tos))
                }
                else -> {
                    intent.putExtra("page", HTML_ASSET_PRIVACY_HANS)
                    intent.putExtra("title", context.getString(R.string.dialog_prompt_btn_pp))
                }
            }

            context.startActivity(intent)
        }

        /**
         * On each broadcast, the receiver reads the current state rather than the intent extras.
         * Two manufacturers, matched case-insensitively against Build.MANUFACTURER, are read from
         * their own Settings.System keys; every other device uses PowerManager.isPowerSaveMode. A
         * missing setting or a null context throws, which is swallowed, and the callback is not
         * called.
         */
        fun makePowerSavingReceiver(callback: (Boolean) -> Unit): BroadcastReceiver {
            return object : BroadcastReceiver() {

                override fun onReceive(context: Context?, intent: Intent?) {
                    try {
                        val isPowerSaveMode: Boolean =
                            if (Build.MANUFACTURER.compareTo("Xiaomi", ignoreCase = true) == 0) {
                                Settings.System.getInt(context?.contentResolver, "POWER_SAVE_MODE_OPEN") == 1
                            } else if (Build.MANUFACTURER.compareTo("Huawei", ignoreCase = true) == 0) {
                                Settings.System.getInt(context?.contentResolver, "SmartModeStatus") == 4
                            } else {
                                (context?.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
                            }

                        callback(isPowerSaveMode)
                    } catch (e: Exception) {
                        // ignored
                    }
                }
            }
        }

        /**
         * Uses real metrics, so the size includes areas taken by system bars and matches the
         * display's current rotation. Any failure returns 0 by 0.
         */
        fun getDisplayResolution(context: Context): Point {
            var result = Point().apply {
                x = 0
                y = 0
            }
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val d = wm.defaultDisplay
                if (d != null) {
                    val realDisplayMetrics = DisplayMetrics()
                    d.getRealMetrics(realDisplayMetrics)

                    result = Point().apply {
                        x = realDisplayMetrics.widthPixels
                        y = realDisplayMetrics.heightPixels
                    }
                }
            } catch (ignored: Throwable) { }

            return result
        }

        /**
         * Extra broadcast actions that makePowerSavingIntentFilter adds next to the platform's
         * power-save action.
         */
        const val POWERSAVNG_HACK_HUAWEI = "huawei.intent.action.POWER_MODE_CHANGED_ACTION"
        const val POWERSAVNG_HACK_XIAOMI = "miui.intent.action.POWER_SAVE_MODE_CHANGED"

        /**
         * Meant for registering the receiver from makePowerSavingReceiver, so it fires on any of
         * the three actions.
         */
        fun makePowerSavingIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED")
            filter.addAction(POWERSAVNG_HACK_HUAWEI)
            filter.addAction(POWERSAVNG_HACK_XIAOMI)
            return filter
        }

        /**
         * Reads the user-set name from the global "device_name" setting and trims it. A missing
         * setting makes trim throw, which is caught; that case and a blank name both give
         * "Android".
         */
        fun getCustomDeviceName(context: Context): String {
            var dftLabel = ""
            try {
                dftLabel = Settings.Global.getString(context.contentResolver, "device_name").trim()
            }
            catch (e: Throwable) {}

            if (dftLabel.isEmpty())
                dftLabel = "Android"

            return dftLabel
        }

        /**
         * Rotation is relative to the display's natural orientation, so on a device whose natural
         * orientation is landscape, 90 and 270 mean portrait.
         */
        fun isRotationLandscape(rotation: Int): Boolean {
            return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        }
    }
}
