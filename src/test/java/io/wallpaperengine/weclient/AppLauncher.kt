/*
 * Resolves the launcher activity's class by name, builds it through create, start and resume,
 * drains the main looper, then prints the action bar title and subtitle, the bottom navigation
 * tabs, the connection status text and any dialog still showing.
 */
package io.wallpaperengine.weclient

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start command's host (README): starts the app's launcher activity as the home screen would,
 * through the manifest's MAIN/LAUNCHER intent, and prints what the screen shows. Not part of the
 * test run (surefire's default includes don't match it); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The !! fails the run when the manifest declares no launcher activity.
        val name = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        // Idling runs posted work, such as dialogs shown on start, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val bar = (activity as AppCompatActivity).supportActionBar
        println("== ${activity.javaClass.simpleName}")
        println("Title:    ${bar?.title}")
        println("Subtitle: ${bar?.subtitle}")
        val tabs = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        // Tabs are joined with " | " and the checked one is marked, e.g. "Browse (selected) |
        // Playlist".
        println("Tabs:     " + (0 until tabs.size()).joinToString(" | ") {
            tabs.getItem(it).title.toString() + if (tabs.getItem(it).isChecked) " (selected)" else ""
        })
        println("Status:   ${activity.findViewById<TextView>(R.id.tvConnectionStatus).text}")
        // Only the latest dialog is read; its title and positive and negative button labels are
        // printed, and a button that is absent is left out.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val buttons = listOf(android.R.id.button1, android.R.id.button2)
                .mapNotNull { dialog.findViewById<TextView>(it)?.text }
            println("Dialog:   $title  [${buttons.joinToString("] [")}]")
        }
    }
}
