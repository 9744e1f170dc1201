package io.wallpaperengine.weclient

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.wallpaperengine.weutil.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): BrowseActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_browse, activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        return activity
    }

    private fun termsDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().singleOrNull {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ==
            app.getString(R.string.dialog_tos_privacy_statement_title)
    }

    @Test
    fun firstStartShowsTermsOverBrowseUntilAccepted() {
        launch()
        val dialog = termsDialog()!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(Util.getStoredBoolean(app, "hasShownTosAlert"))

        launch()
        assertNull(termsDialog())
    }
}
