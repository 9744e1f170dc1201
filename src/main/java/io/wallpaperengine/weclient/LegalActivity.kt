/*
 * Shows a bundled HTML asset in a WebView with an up arrow. The intent's "page" extra picks the
 * asset path and "title" sets the screen title; when either is absent, it falls back to the
 * third-party notices page and its string.
 */
package io.wallpaperengine.weclient

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import io.wallpaperengine.weutil.Util

/**
 * A sub activity for app legals
 */
class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_legal)

        Util.applyEdgeToEdgeInsets(this, findViewById(R.id.root), 7)

        val assetPath = intent.extras?.getString("page") ?: "html/thirdpartynotices.html"
        title = intent.extras?.getString("title") ?: getString(R.string.general_settings_thirdparty)

        // These non-null assertions require a theme that provides an action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Reads the whole asset as text; a missing asset throws IOException here.
        val html = assets.open(assetPath).bufferedReader().use { it.readText() }
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
