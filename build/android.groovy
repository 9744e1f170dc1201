// Android build steps that Maven lacks, run in generate-sources (pom.xml, gmavenplus):
// 1. unpacks each aar dependency and its classes into the output folder, so kotlinc, javac and
//    surefire see them;
// 2. copies the aars' res folders, rewritten where Debian's aapt v1 (Android 10) can't read them;
// 3. runs aapt over src/main/res and those folders: the app's R, the resources apk, R.txt;
// 4. writes each library's R from its own R.txt with the merged ids, as the Android Gradle plugin does;
// 5. writes com/android/tools/test_config.properties, which points Robolectric at the resources.
import groovy.io.FileType
import java.util.zip.ZipFile

def unzip(File zip, File dest) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.bytes = z.getInputStream(e).bytes
        }
    }
}

def base = project.basedir
def out = new File(project.build.directory)
def aarDir = new File(out, "aars")
def resDir = new File(out, "aar-res")
def genDir = new File(out, "generated-sources/r")
project.addCompileSourceRoot(genDir.path)
def framework = "/usr/share/android-framework-res/framework-res.apk"
def aapt = "aapt"

// ---- 1. unpack the aars ----
// Maven resolves the dependencies anew for each plugin, so a changed artifact file doesn't reach the
// compilers: the classes go into the output folder instead, as they go into an apk.
def libs = []   // [package, unpacked folder]
project.artifacts.findAll { it.type == "aar" }.sort { it.artifactId }.each { art ->
    def dir = new File(aarDir, "${art.groupId}-${art.artifactId}-${art.version}")
    if (!new File(dir, "AndroidManifest.xml").exists()) {
        unzip(art.file, dir)
    }
    def classes = new File(art.scope == "test" ? project.build.testOutputDirectory : project.build.outputDirectory)
    def stamp = new File(classes, "META-INF/aar-${dir.name}")
    if (!stamp.exists()) {
        def jars = [new File(dir, "classes.jar")]
        def libsDir = new File(dir, "libs")
        if (libsDir.isDirectory()) libsDir.eachFileMatch(FileType.FILES, ~/.*\.jar/) { jars << it }
        jars.findAll { it.exists() }.each { unzip(it, classes) }
        stamp.parentFile.mkdirs()
        stamp.text = "unpacked"
    }
    def pkg = (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    if (art.scope != "test") libs << [pkg, dir]
}

// ---- 2. rewrite what aapt v1 can't read ----
// Framework attributes newer than API 29, which framework-res.apk lacks.
def newAttrs = ~/android:(lStar|windowSplashScreen\w*|enableOnBackInvokedCallback)/
def stamp = new File(resDir, ".done")
if (!stamp.exists()) {
    resDir.deleteDir()
    libs.each { pkg, dir ->
        def src = new File(dir, "res")
        if (!src.isDirectory()) return
        def dst = new File(resDir, pkg)
        src.eachDir { folder ->
            def api = (folder.name =~ /-v(\d+)/)
            if (api.find() && api.group(1).toInteger() > 29) return
            folder.eachFile(FileType.FILES) { f ->
                def target = new File(new File(dst, folder.name), f.name)
                target.parentFile.mkdirs()
                if (!f.name.endsWith(".xml")) {
                    target.bytes = f.bytes
                    return
                }
                def text = f.getText("UTF-8")
                if (folder.name.startsWith("values")) {
                    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    text = text.replaceAll(/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/, '<item type="dimen" name="$1">$2</item>')
                    text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                    text = text.replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                    text = text.replaceAll(/(?s)<item name="(${newAttrs})">.*?<\/item>/, '')
                    text = text.replaceAll(/<attr name="(${newAttrs})"\s*\/>/, '')
                } else {
                    text = text.replaceAll(/"@id\//, '"@+id/')
                    text = text.replaceAll(/\s${newAttrs}="[^"]*"/, '')
                }
                text = text.replaceAll(/@android:color\/system_\w+/, '#ff808080')
                target.setText(text, "UTF-8")
            }
        }
        if (!dst.isDirectory()) return
        inlineMacros(dst)
        extractInlineDrawables(dst)
    }
    stamp.text = "ok"
}

// material declares <macro> values (aapt2 only); put each value where it is used.
def inlineMacros(File dst) {
    def macros = [:]
    dst.eachFileRecurse(FileType.FILES) { f ->
        if (!f.name.endsWith(".xml")) return
        def text = f.getText("UTF-8")
        def m = text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/
        m.each { macros[it[1]] = it[2] }
        if (m.find(0)) f.setText(text.replaceAll(/\s*<macro name="[^"]+">[^<]*<\/macro>/, ''), "UTF-8")
    }
    if (!macros) return
    dst.eachFileRecurse(FileType.FILES) { f ->
        if (!f.name.endsWith(".xml")) return
        def text = f.getText("UTF-8")
        def changed = text.replaceAll(/@macro\/([\w.]+)/) { all, name -> macros[name] }
        if (changed != text) f.setText(changed, "UTF-8")
    }
}

// <aapt:attr name="android:x"><shape .../></aapt:attr> (aapt2 only) becomes its own drawable file.
def extractInlineDrawables(File dst) {
    def count = 0
    dst.eachFileRecurse(FileType.FILES) { f ->
        if (!f.name.endsWith(".xml")) return
        def text = f.getText("UTF-8")
        if (!text.contains("<aapt:attr")) return
        def stem = f.name - ".xml"
        def changed = true
        while (changed) {
            changed = false
            // the innermost aapt:attr first
            def m = text =~ /(?s)<aapt:attr name="([^"]+)">((?:(?!<aapt:attr).)*?)<\/aapt:attr>/
            if (m.find()) {
                def name = "${stem}__inline${count++}"
                def body = m.group(2).trim()
                def ns = ' xmlns:android="http://schemas.android.com/apk/res/android" xmlns:aapt="http://schemas.android.com/aapt"'
                body = body.replaceFirst(/<([\w.:]+)/, '<$1' + ns)
                def folder = new File(dst, body.startsWith("<objectAnimator") || body.startsWith("<set") ||
                        body.startsWith("<propertyValuesHolder") ? "animator" : "drawable")
                folder.mkdirs()
                new File(folder, name + ".xml").setText('<?xml version="1.0" encoding="utf-8"?>\n' + body, "UTF-8")
                def ref = (folder.name == "animator" ? "@animator/" : "@drawable/") + name
                // the attribute goes onto the element that holds the aapt:attr
                def before = text.substring(0, m.start())
                def open = before.lastIndexOf("<")
                while (before.charAt(open + 1) == '/' as char || before.substring(open).startsWith("<!")) {
                    open = before.lastIndexOf("<", open - 1)
                }
                def close = before.indexOf(">", open)
                def selfAttrs = before.substring(open, close)
                before = before.substring(0, open) + selfAttrs + " ${m.group(1)}=\"${ref}\"" + before.substring(close)
                text = before + text.substring(m.end())
                changed = true
            }
        }
        f.setText(text, "UTF-8")
    }
}

// ---- 3. aapt over the app's res and the libraries' ----
def apk = new File(out, "resources.ap_")
def symbols = new File(out, "r-symbols")
genDir.mkdirs()
symbols.mkdirs()
def cmd = [aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", new File(base, "src/main/AndroidManifest.xml").path, "-I", framework,
           "-J", genDir.path, "-F", apk.path, "--output-text-symbols", symbols.path,
           "-A", new File(base, "src/main/assets").path, "-S", new File(base, "src/main/res").path]
libs.each { pkg, dir -> if (new File(resDir, pkg).isDirectory()) cmd += ["-S", new File(resDir, pkg).path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) {
    throw new RuntimeException("aapt failed:\n" + err)
}

// ---- 4. the libraries' R classes ----
def merged = [:]
new File(symbols, "R.txt").eachLine { line ->
    def p = line.split(" ", 4)
    merged["${p[1]} ${p[2]}".toString()] = p[3]
}
libs.each { pkg, dir ->
    def rtxt = new File(dir, "R.txt")
    if (!rtxt.exists() || rtxt.length() == 0) return
    def types = new TreeMap()
    // A styleable's attributes: its framework ones as the library names them, the others with the
    // merged ids, sorted by id as obtainStyledAttributes wants, each index following that order.
    def styleables = [:]
    def current = null
    rtxt.eachLine { line ->
        def p = line.split(" ", 4)
        if (p.length < 4) return
        if (p[1] == "styleable") {
            if (p[0] == "int[]") {
                current = [p[2], p[3].replaceAll(/[{}\s]/, "").split(",").findAll { it }, []]
                styleables[p[2]] = current
            } else {
                def attr = p[2].substring(current[0].length() + 1)
                def libId = current[1][p[3].toInteger()]
                def id = attr.startsWith("android_") ? libId : (merged["attr ${attr}".toString()] ?: libId)
                current[2] << [attr, Long.decode(id)]
            }
            return
        }
        def value = merged["${p[1]} ${p[2]}".toString()] ?: p[3]
        types.computeIfAbsent(p[1]) { [] } << "public static final ${p[0]} ${p[2]} = ${value};"
    }
    styleables.each { name, s ->
        def attrs = s[2].sort { it[1] }
        def fields = types.computeIfAbsent("styleable") { [] }
        fields << "public static final int[] ${name} = { ${attrs.collect { String.format('0x%08x', it[1]) }.join(', ')} };"
        attrs.eachWithIndex { a, i -> fields << "public static final int ${name}_${a[0]} = ${i};" }
    }
    def src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    types.each { type, fields ->
        src << "  public static final class ${type} {\n"
        fields.each { src << "    " << it << "\n" }
        src << "  }\n"
    }
    src << "}\n"
    def rfile = new File(genDir, pkg.replace('.', '/') + "/R.java")
    rfile.parentFile.mkdirs()
    rfile.text = src.toString()
}

// ---- 5. Robolectric's resource configuration ----
def config = new File(out, "robolectric-config/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, "src/main/AndroidManifest.xml").path}
android_merged_resources=${new File(base, "src/main/res").path}
android_merged_assets=${new File(base, "src/main/assets").path}
android_resource_apk=${apk.path}
android_custom_package=io.wallpaperengine.weclient
"""
