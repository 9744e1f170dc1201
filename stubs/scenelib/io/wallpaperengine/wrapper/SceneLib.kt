/*
 * SceneLib stand-in.
 *
 * The app's native scene renderer and wallpaper-package reader can't be had, so this stand-in
 * takes its place with the members the app calls. The package-reading members do real work on
 * the package format below; the renderer members draw nothing: a context is a non-zero Int
 * handle, input calls are ignored, and canvas size, feature flags and properties come from the
 * package that initScene loaded. All state is process-wide, since the app reads previews through
 * instances that were never initialised, and the renderer members may be called from any thread.
 *
 * Package format (.mpkg, also imported as .bin): a ZIP archive holding
 * - project.json, a JSON object:
 *     "version"     package version marker; isWallpaperVersionValid accepts only "PKGM0020",
 *                   the package version that TcpClient announces to the PC (mpkgVersion)
 *     "title"       title shown in the grid
 *     "type"        "scene" or "video"
 *     "preview"     name of the preview image entry (PNG or JPEG)
 *     "file"        video packages: name of the video entry, which must be stored uncompressed
 *                   (ZipEntry.STORED, zip -0), so the app plays it straight from the package file
 *     "workshopurl" optional, the wallpaper's web page; its last path segment or id= query is
 *                   shown as the workshop id
 *     "width", "height"  scenes: the canvas size in pixels
 *     "flags"       scenes: feature bits, 0x1 audio, 0x2 alignment, 0x4 parallax, 0x8 physics
 *     "properties"  scenes: user properties, a map of name to the fields of wedata/Property.kt
 *                   ("text", "type", "value", "min", "max", "options", ...); a "text" or option
 *                   "label" that names an app string is shown localized, any other as written
 * - the preview image and, for a video package, the video.
 * Example: {"version":"PKGM0020","title":"Sea","type":"video","preview":"preview.png",
 *           "file":"sea.mp4","workshopurl":"https://example.com/?id=123"}
 *
 * Paths are relative to the app's filesDir (e.g. downloads/x.mpkg); a content:// URI is read
 * through the content resolver. The official wallpapers are the packages in assets/official,
 * copied to filesDir/official by initLibrary.
 */
package io.wallpaperengine.wrapper

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.wallpaperengine.weutil.VirtualFileRange
import io.wallpaperengine.weutil.WallpaperInfoSparse
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class SceneLib {
    /** What a renderer context answers from the scene it loaded; EMPTY before one is loaded. */
    private class SceneState(val width: Float, val height: Float, val flags: Int, val properties: String?)

    companion object {
        private const val PACKAGE_VERSION = "PKGM0020"
        private const val OFFICIAL_FOLDER = "official"
        private const val DOWNLOAD_FOLDER = "downloads"
        private val EMPTY = SceneState(1f, 1f, 0, null)

        @Volatile private var appContext: Context? = null
        @Volatile private var localizedResources: Resources? = null
        private val contexts = ConcurrentHashMap<Int, SceneState>()
        private val nextContext = AtomicInteger(1)
    }

    fun initLibrary(context: Context) {
        val app = context.applicationContext ?: context
        synchronized(SceneLib) {
            appContext = app
            if (localizedResources == null) localizedResources = app.resources
            // Copy the shipped official packages once, so they are read from filesDir like the others
            for (name in app.assets.list(OFFICIAL_FOLDER) ?: arrayOf()) {
                val destination = File(app.filesDir, "$OFFICIAL_FOLDER/$name")
                if (destination.isFile) continue
                try {
                    destination.parentFile?.mkdirs()
                    app.assets.open("$OFFICIAL_FOLDER/$name").use { input ->
                        destination.outputStream().use { input.copyTo(it) }
                    }
                } catch (e: Exception) {
                    destination.delete()
                }
            }
        }
    }

    fun setLanguage(language: String) {
        val app = appContext ?: return
        val configuration = Configuration(app.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        localizedResources = app.createConfigurationContext(configuration).resources
    }

    /** The app string named by the key in the language set, else the text as written. */
    fun getLocalization(key: String): String? {
        if (key.isEmpty()) return null
        val resources = localizedResources ?: return key
        val id = resources.getIdentifier(key, "string", appContext!!.packageName)
        return if (id != 0) resources.getString(id) else key
    }

    /** The official packages, then the packages imported or received into downloads. */
    fun enumerateWallpapers(): List<WallpaperInfoSparse> {
        val app = appContext ?: return listOf()
        val official = (app.assets.list(OFFICIAL_FOLDER) ?: arrayOf()).map { "$OFFICIAL_FOLDER/$it" }
        val downloaded = (File(app.filesDir, DOWNLOAD_FOLDER).list() ?: arrayOf()).sorted().map { "$DOWNLOAD_FOLDER/$it" }
        return (official + downloaded).map { path ->
            val wallpaper = getWallpaperInfoSparse(path) ?: WallpaperInfoSparse().apply {
                filePath = path
                lastModifiedDate = File(app.filesDir, path).lastModified()
                isError = true
            }
            wallpaper.isOfficial = path.startsWith("$OFFICIAL_FOLDER/")
            wallpaper
        }
    }

    fun getWallpaperInfoSparse(path: String): WallpaperInfoSparse? {
        val project = readProject(path) ?: return null
        val type = project.wallpaperType() ?: return null
        val wallpaper = WallpaperInfoSparse()
        wallpaper.title = project.string("title") ?: ""
        wallpaper.filePath = path
        wallpaper.type = type
        appContext?.let { wallpaper.lastModifiedDate = File(it.filesDir, path).lastModified() }
        return wallpaper
    }

    fun isWallpaperVersionValid(path: String): Boolean {
        return readProject(path)?.string("version") == PACKAGE_VERSION
    }

    /** "Scene" or "Video", null for what isn't a package of either type. */
    fun getWallpaperType(path: String): String? {
        return readProject(path)?.wallpaperType()
    }

    fun getWallpaperInfoPreviewBitmap(path: String): ByteArray? {
        val preview = readProject(path)?.string("preview") ?: return null
        return readEntry(path, preview)
    }

    fun getWallpaperResolution(path: String): Point? {
        val project = readProject(path) ?: return null
        val width = project.number("width") ?: return null
        val height = project.number("height") ?: return null
        return Point(width.toInt(), height.toInt())
    }

    fun getWallpaperProjectString(path: String, key: String): String? {
        return readProject(path)?.string(key)
    }

    /** Where the video's bytes lie in the package file, read from the ZIP central directory. */
    fun getWallpaperFileVirtualOffset(path: String): VirtualFileRange? {
        val project = readProject(path) ?: return null
        if (project.string("type") != "video") return null
        val name = project.string("file") ?: return null
        val file = localFile(path) ?: return null
        return try {
            RandomAccessFile(file, "r").use { f ->
                // End of central directory record, found backwards past a comment of up to 64 KiB
                val tail = ByteBuffer.allocate(minOf(f.length(), 22L + 0xFFFF).toInt()).order(ByteOrder.LITTLE_ENDIAN)
                f.seek(f.length() - tail.capacity())
                f.readFully(tail.array())
                var end = tail.capacity() - 22
                while (end >= 0 && tail.getInt(end) != 0x06054b50) end--
                if (end < 0) return null
                var position = tail.getInt(end + 16).toLong() and 0xFFFFFFFFL
                val header = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN)
                repeat(tail.getShort(end + 10).toInt() and 0xFFFF) {
                    f.seek(position)
                    f.readFully(header.array())
                    if (header.getInt(0) != 0x02014b50) return null
                    val nameBytes = ByteArray(header.getShort(28).toInt() and 0xFFFF)
                    f.readFully(nameBytes)
                    if (String(nameBytes, Charsets.UTF_8) == name) {
                        // Only an uncompressed entry can be read in place
                        if (header.getShort(10).toInt() != 0) return null
                        val localHeader = header.getInt(42).toLong() and 0xFFFFFFFFL
                        val local = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        f.seek(localHeader + 26)
                        f.readFully(local.array())
                        return VirtualFileRange().apply {
                            vOffset = localHeader + 30 + (local.getShort(0).toInt() and 0xFFFF) + (local.getShort(2).toInt() and 0xFFFF)
                            vSize = header.getInt(20).toLong() and 0xFFFFFFFFL
                        }
                    }
                    position += 46 + nameBytes.size + (header.getShort(30).toInt() and 0xFFFF) + (header.getShort(32).toInt() and 0xFFFF)
                }
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // Renderer: a context per handle, answering from the package its last initScene read

    fun initContext(context: Context): Int {
        if (appContext == null) initLibrary(context)
        val handle = nextContext.getAndIncrement()
        contexts[handle] = EMPTY
        return handle
    }

    fun destroyContext(ctx: Int) {
        contexts.remove(ctx)
    }

    fun initScene(ctx: Int, path: String) {
        if (!contexts.containsKey(ctx)) return
        val project = readProject(path)
        val scene = if (project?.string("type") == "scene") {
            SceneState(
                project.number("width")?.toFloat() ?: 1f,
                project.number("height")?.toFloat() ?: 1f,
                project.number("flags")?.toInt() ?: 0,
                project.get("properties")?.takeIf { it.isJsonObject }?.toString()
            )
        } else {
            EMPTY
        }
        contexts.replace(ctx, scene)
    }

    fun shutdownScene(ctx: Int) {
        contexts.replace(ctx, EMPTY)
    }

    /** Loading finishes within initScene, so there is nothing to cancel. */
    fun cancelLoadingScene(ctx: Int) {}

    fun resizeScene(ctx: Int, width: Int, height: Int) {}

    fun updateScene(ctx: Int) {}

    fun getSceneCanvasSize(ctx: Int, size: PointF) {
        val scene = contexts[ctx] ?: return
        size.set(scene.width, scene.height)
    }

    fun getSceneFeatureFlags(ctx: Int): Int {
        return contexts[ctx]?.flags ?: 0
    }

    fun getSceneProperties(ctx: Int): String? {
        return contexts[ctx]?.properties
    }

    /** Nothing is drawn, so applied values change nothing. */
    fun applySceneProperties(ctx: Int, properties: String) {}

    fun sendFreeAlignmentXForm(ctx: Int, xform: FloatArray) {}

    fun sendAudioData(ctx: Int, fft64: FloatArray) {}

    fun sendNormalizedParallaxOffset(ctx: Int, enabled: Boolean, x: Float, y: Float, maxDistance: Float, speedFactor: Float) {}

    fun sendTouchInput(ctx: Int, down: Boolean, x: Float, y: Float) {}

    fun sendForceInput(ctx: Int, x: Float, y: Float) {}

    fun sendGravityInput(ctx: Int, x: Float, y: Float, z: Float) {}

    // Package reading

    private fun localFile(path: String): File? {
        val app = appContext ?: return null
        return if (path.startsWith("content:")) null else File(app.filesDir, path)
    }

    private fun readEntry(path: String, name: String): ByteArray? {
        return try {
            val file = localFile(path)
            if (file != null) {
                ZipFile(file).use { zip -> zip.getEntry(name)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
            } else {
                val input = appContext?.contentResolver?.openInputStream(Uri.parse(path)) ?: return null
                ZipInputStream(input).use { zip ->
                    generateSequence { zip.nextEntry }.firstOrNull { it.name == name } ?: return null
                    zip.readBytes()
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun readProject(path: String): JsonObject? {
        val bytes = readEntry(path, "project.json") ?: return null
        return try {
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun JsonObject.string(key: String): String? {
        val value = get(key)
        return if (value != null && value.isJsonPrimitive) value.asString else null
    }

    private fun JsonObject.number(key: String): Number? {
        val value = get(key)
        return if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) value.asNumber else null
    }

    private fun JsonObject.wallpaperType(): String? {
        return when (string("type")) {
            "scene" -> "Scene"
            "video" -> "Video"
            else -> null
        }
    }
}
