/*
 * Shows a screen with three buttons. One opens the device-discovery activity, one launches the
 * system document picker for several wallpaper files, and one shows a dialog with a help link. A
 * canNavigate flag stops taps from starting the discovery activity or the picker twice: the click
 * handlers clear it and onResume sets it again. Picked URIs leave the fragment as a fragment
 * result under "wallpaperImport", with the list stored under "list". Before the first local
 * import, a one-time notice is shown, and a stored boolean remembers that it was accepted.
 */
package io.wallpaperengine.weclient.ui.importfile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.launch
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import io.wallpaperengine.weclient.DiscoverDevicesActivity
import io.wallpaperengine.weclient.R
import io.wallpaperengine.weutil.Util

/**
 * An all-in-one importer that imports from:
 *       - Wallpaper Engine Companion Server (from pc)
 *       - Local files picked on the device
 * and shows a hint about workshop wallpapers.
 */
class ImportFileFragment : Fragment() {
    /**
     * Set false when a click starts navigation. It becomes true again in onResume or when the
     * storage notice is declined or cancelled, so repeated taps while the picker or activity opens
     * do nothing.
     */
    private var canNavigate = true
    /**
     * Wraps OpenMultipleDocuments so callers launch with Unit while the MIME filter is fixed here.
     */
    private class ChooseWallpapers : ActivityResultContract<Unit, List<@JvmSuppressWildcards Uri>>() {
        private val openMultipleDocuments = ActivityResultContracts.OpenMultipleDocuments()

        override fun createIntent(context: Context, input: Unit): Intent {
            // The extras ask for openable documents only, allow selecting several, and hide this
            // app's own documents provider from the picker.
            return openMultipleDocuments.createIntent(context, arrayOf("video/*", "image/jpg", "image/jpeg", "image/png", "image/webp", "image/gif", "application/*"))
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        /**
         * OpenMultipleDocuments returns an empty list when the picker is cancelled or gives no
         * data.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<@JvmSuppressWildcards Uri> {
            return openMultipleDocuments.parseResult(resultCode, intent)
        }
    }

    /**
     * The file importer.
     */
    val chooser: ActivityResultLauncher<Unit> = registerForActivityResult(ChooseWallpapers()) {
        // Registered as a property initializer, so registration happens while the fragment is
        // constructed. The callback also runs on cancel, so the posted list can hold zero URIs.
        setFragmentResult("wallpaperImport", bundleOf("list" to it))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_import, container, false)

        val btnDownloadFromPC = view.findViewById<Button>(R.id.btDownloadFromPC)
        val btnImportLocal = view.findViewById<Button>(R.id.btImportLocally)
        val btnImportWorkshopHint = view.findViewById<Button>(R.id.btImportWorkshophint)

        btnDownloadFromPC.setOnClickListener {
            val intent = Intent(context, DiscoverDevicesActivity::class.java)

            // Only the first tap before the next onResume starts the activity.
            if (this.canNavigate) {
                startActivity(intent)
                this.canNavigate = false
            }
        }

        btnImportLocal.setOnClickListener {
            if (this.canNavigate) {
                // Cleared before the notice appears, so taps while the dialog is open are ignored.
                this.canNavigate = false

                // show alert first then we can go
                if (!Util.getStoredBoolean(this.requireContext(), "hasShownExtendedStorageAlert")) {
                    // The flag is stored only on accept, so declining or cancelling shows the
                    // notice again on the next tap.
                    AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.dialog_import_permission_message))
                        .setPositiveButton(getString(R.string.dialog_import_permission_message_accept)) { dialog, _ ->
                            Util.storeBoolean(this.requireContext(), "hasShownExtendedStorageAlert", true)
                            dialog.dismiss()

                            // Any exception thrown by launch, such as no activity handling the
                            // intent, is discarded.
                            kotlin.runCatching {
                                chooser.launch()
                            }
                        }
                        .setNegativeButton(getString(R.string.dialog_import_permission_message_deny)) { _, _ ->
                            canNavigate = true
                        }
                        .setOnCancelListener {
                            canNavigate = true
                        }
                        .create()
                        .show()

                    // Returning here means the picker opens only from the positive button.
                    return@setOnClickListener
                }

                kotlin.runCatching {
                    chooser.launch()
                }
            }
        }

        btnImportWorkshopHint.setOnClickListener {
            val dialogView = View.inflate(requireContext(), R.layout.alert_workshop_info, null)
            val btnInfo = dialogView.findViewById<Button>(R.id.btnInfo)

            btnInfo.setOnClickListener {
                Util.openURL(requireContext(), "https://help.wallpaperengine.io/mobile/pairing.html")
            }

            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_workshop_info_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_prompt_btn_close)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Re-enables the buttons when the fragment returns to the foreground, for example after
        // the picker or the discovery activity closes.
        this.canNavigate = true
    }
}
