/*
 * Lists PCs for pairing and opens PairingActivity for the one the user taps. The list mixes manual
 * addresses, which Util persists, with devices that a bound DiscoverService reports. onStart binds
 * TransferService, and once it connects, the activity marks which row is the connected server and
 * binds DiscoverService; that service connection also registers itself as the device-found
 * callback. onResume checks Wi-Fi or tethering, offers the Wi-Fi panel when neither is up and
 * schedules repeating checks on the main-thread handler. computerResults is shared by the adapter,
 * the discovery callback and the add/remove dialogs, and each change to it is followed by
 * notifyDataSetChanged.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.ManualDeviceItem
import io.wallpaperengine.weutil.Util
import java.util.Locale
import java.util.UUID

class DiscoverDevicesActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the Wi-Fi panel. onActivityResult recreates the activity whenever it
         * sees this code, so no other request started here may reuse the value.
         */
        const val ACTIVITY_RESULT_ENABLE_WIFI = 0b0001
    }

    var computerList: ListView? = null
    var computerAdapter: DiscoverDevicesListViewAdapter? = null

    /**
     * The same list instance is handed to the adapter in onCreate, so list positions equal row
     * positions. It holds manual entries rebuilt from manualDevices plus discovered devices, and
     * it is changed only on the UI thread.
     */
    var computerResults: MutableList<DeviceItem> = ArrayList()
    /**
     * Every add or remove here is followed by Util.storeManualDevices, so the stored copy matches
     * this list.
     */
    private var manualDevices: ArrayList<ManualDeviceItem> = ArrayList()

    /**
     * Created on the main looper in onCreate. Both Wi-Fi runnables repost themselves on it, and
     * onDestroy clears it.
     */
    private lateinit var handler: Handler

    private lateinit var checkWifiOnResume: Runnable
    private lateinit var checkWifiContinuously: Runnable

    var shouldCancelDiscovery: Boolean = false

    /**
     * At most one Wi-Fi dialog is tracked: the old one is dismissed before a new one is shown. The
     * button handlers null it so that onPause and onDestroy do not dismiss a dialog that is
     * already closed.
     */
    @Volatile
    private var wifiDialog: AlertDialog? = null

    /**
     * True only between TransferService connecting and disconnecting; onResume re-registers
     * discovery only while it is set.
     */
    private var serviceBound = false
    /**
     * Records that bindService was called for DiscoverService, so unbindService runs once per bind
     * and never without a bind.
     */
    private var discoverServiceRequested = false
    private var transferService: TransferService? = null

    /**
     * Only RESULT_CONNECTION_FAILED is handled. A non-blank "error" extra wins and is shown as a
     * snackbar; otherwise a non-blank "dialogText" extra is shown in a dialog. A failure with
     * neither extra shows nothing.
     */
    private val pairingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == PairingActivity.RESULT_CONNECTION_FAILED) {
            val error = it.data?.getStringExtra("error") ?: ""
            if (error.isNotBlank()) {
                Snackbar.make(
                    findViewById<View>(R.id.clDiscoverDevices),
                    error,
                    Snackbar.LENGTH_LONG
                ).show()
            } else {
                val dialogText = it.data?.getStringExtra("dialogText") ?: ""
                if (dialogText.isNotBlank()) {
                    AlertDialog.Builder(this)
                        .setMessage(dialogText)
                        .setPositiveButton(R.string.dialog_prompt_btn_close) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setCancelable(true)
                        .show()
                }
            }
        }
    }

    /**
     * The tapped row is the shared element named "pDevice", so the animation only matches if
     * PairingActivity's layout uses the same transition name.
     */
    private fun startPairingProcess(clicked: View, deviceItem: DeviceItem) {
        val intent = Intent(this@DiscoverDevicesActivity, PairingActivity::class.java)
        intent.putExtra("computer", deviceItem)
        pairingLauncher.launch(
            intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(this@DiscoverDevicesActivity,
                clicked, "pDevice"))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature has to run before any content is added to the window, so it comes ahead
        // of super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_discover_devices)
        Util.applyEdgeToEdgeInsets(
            this,
            findViewById(R.id.clDiscoverDevices),
            7
        )

        handler = Handler(mainLooper)

        // Loaded before the list is built so that manual entries are shown before any discovery
        // result arrives.
        manualDevices = Util.readManualDevices(this)

        title = getString(R.string.connect_to_pc)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        computerList = findViewById(R.id.results)
        // The position indexes computerResults directly, which holds because that list is the
        // adapter's data.
        computerList!!.setOnItemClickListener { _, clicked, position, _ ->
            val deviceItem = computerResults[position]

            // A device with another protocol version is not paired; the dialog offers the update
            // help page instead. Manual entries always pass, because getDeviceItemFromManual
            // stamps them with the current version.
            if (deviceItem.protocolVersion != TransferService.CONNECTION_PROTOCOL_VERSION) {
                val base = getString(R.string.browse_pc_wrong_version)
                val message = String.format(base, deviceItem.deviceName)

                AlertDialog.Builder(this@DiscoverDevicesActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.browse_pc_wrong_version_update_help) { dialog, _ ->
                        dialog.dismiss()
                        Util.openURL(this@DiscoverDevicesActivity, "https://www.vendor.example/android/")
                    }
                    .setCancelable(true)
                    .show()
            } else {
                // On Android 13 and later, if notification permission is missing the user only
                // gets a notice. Pairing goes ahead whether the notice is closed with the button
                // or cancelled, and no permission request is made here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@DiscoverDevicesActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    AlertDialog.Builder(this@DiscoverDevicesActivity)
                        .setMessage(R.string.dialog_notification_permission_denied)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.dialog_prompt_btn_close)) { _, _ ->
                            startPairingProcess(clicked, deviceItem)
                        }
                        .setOnCancelListener {
                            startPairingProcess(clicked, deviceItem)
                        }
                        .create()
                        .show()
                } else {
                    startPairingProcess(clicked, deviceItem)
                }
            }
        }

        // Initial rows come only from manual entries; discovered devices are added later by
        // deviceFound.
        for (manualDevice in manualDevices) {
            computerResults.add(getDeviceItemFromManual(manualDevice))
        }

        computerAdapter = DiscoverDevicesListViewAdapter(
            this, computerResults,
            object : DiscoverDevicesListViewAdapter.DiscoverDevicesListViewAdapterCallback {
                override fun deviceRemove(position: Int) {
                    // The position is checked and the item read when the dialog opens, so a list
                    // rebuilt or grown before the user confirms still loses the row that was picked.
                    if (position >= 0 && position < computerResults.size) {
                        val item = computerResults[position]
                        AlertDialog.Builder(this@DiscoverDevicesActivity)
                            .setMessage(getString(R.string.pair_with_pc_dialog_remove_message))
                            .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { dialog, _ ->
                                computerResults.remove(item)
                                // Manual entries are matched by IP, not GUID, so every stored
                                // entry with the removed row's address is dropped.
                                manualDevices.removeIf { manualDevice ->
                                    manualDevice.deviceIP.equals(item.deviceIP)
                                }
                                Util.storeManualDevices(this@DiscoverDevicesActivity, manualDevices)
                                computerAdapter?.notifyDataSetChanged()
                                dialog.dismiss()
                            }
                            .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(true)
                            .show()
                    }
                }
            })
        computerList!!.adapter = computerAdapter

        // Retries registering with DiscoverService every second until restartWifiRecv returns
        // true, that is, until the service is bound and addCallback accepts the callback. Removing
        // the callbacks first keeps at most one copy pending.
        checkWifiContinuously = Runnable {
            if (!restartWifiRecv()) {
                handler.removeCallbacks(checkWifiContinuously)
                handler.postDelayed(checkWifiContinuously, 1000)
            }
        }

        // While connected, checks again every 3 seconds. On loss it stops rescheduling and shows a
        // dialog: Yes opens the Wi-Fi panel and No closes the activity. Polling resumes only
        // through a later onResume.
        checkWifiOnResume = Runnable {
            val connected =
                Util.checkWifiOnAndConnected(this@DiscoverDevicesActivity)
                    || Util.checkWifiTetheringON(this@DiscoverDevicesActivity)
            if (!connected) {
                wifiDialog?.dismiss()
                wifiDialog = null
                wifiDialog = AlertDialog.Builder(this@DiscoverDevicesActivity)
                    .setTitle(getString(R.string.dialog_wifi_no_network_title))
                    .setMessage(getString(R.string.dialog_wifi_no_network_message))
                    .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { dialog, _ ->
                        wifiDialog = null
                        dialog.dismiss()
                        requestWifiIntent()
                    }
                    .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                        wifiDialog = null
                        dialog.dismiss()
                        finish()
                    }
                    .setCancelable(true)
                    .show()
            } else {
                handler.removeCallbacks(checkWifiOnResume)
                handler.postDelayed(checkWifiOnResume, 3000)
            }
        }

        val btnHelp = findViewById<Button>(R.id.btnHelp)
        btnHelp.setOnClickListener {
            Util.openURL(
                this@DiscoverDevicesActivity,
                "https://help.vendor.example/mobile/pairing.html"
            )
        }
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Coming back from the Wi-Fi panel rebuilds the activity, so the list, the service
        // bindings and the connectivity checks start over on the new network state. The result
        // code is not looked at.
        if (requestCode == ACTIVITY_RESULT_ENABLE_WIFI) {
            recreate()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    public override fun onStart() {
        super.onStart()
        // Each bind here is paired with the unbindService call in onStop.
        bindService(Intent(this, TransferService::class.java), transferConnection, BIND_AUTO_CREATE)
    }

    public override fun onResume() {
        super.onResume()

        var restartDiscovery = false

        // check for wifi connectivity before trying to continuously seek for devices
        val wifiOn = Util.checkWifiOn(this)
        // For example, Wi-Fi and tethering both off shows the "turned off" dialog at once. Wi-Fi
        // on but not joined to a network skips that dialog, and checkWifiOnResume then shows the
        // "no network" dialog after 5 seconds.
        if (!wifiOn && !Util.checkWifiTetheringON(this)) {
            wifiDialog?.dismiss()
            wifiDialog = null
            wifiDialog = AlertDialog.Builder(this@DiscoverDevicesActivity)
                .setTitle(getString(R.string.dialog_wifi_turned_off_title))
                .setMessage(getString(R.string.dialog_wifi_turned_off_message))
                .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { dialog, _ ->
                    wifiDialog = null
                    dialog.dismiss()
                    requestWifiIntent()
                }
                .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                    wifiDialog = null
                    dialog.dismiss()
                    finish()
                }
                .setCancelable(true)
                .show()
            restartDiscovery = true
        } else {
            val connected =
                Util.checkWifiOnAndConnected(this@DiscoverDevicesActivity)
                    || Util.checkWifiTetheringON(this@DiscoverDevicesActivity)
            if (!connected) {
                restartDiscovery = true
            }
            handler.removeCallbacks(checkWifiOnResume)
            handler.postDelayed(checkWifiOnResume, 5000)
        }

        // Resetting to manual entries drops devices found on an earlier network; deviceFound adds
        // current ones again once the callback is registered.
        if (restartDiscovery) {
            // wipe previous computers and create again based on manual devices
            computerResults.clear()
            for (manualDevice in manualDevices) {
                computerResults.add(getDeviceItemFromManual(manualDevice))
            }
            // force update of ui
            computerAdapter!!.notifyDataSetChanged()

            // The callback is removed and then added back only if TransferService is bound. If
            // adding fails, checkWifiContinuously keeps retrying every second.
            discoverConnection.shutdownDiscover()

            if (serviceBound) {
                if (!discoverConnection.initDiscover()) {
                    checkWifiContinuously.run()
                }
            }
        }
    }

    public override fun onPause() {
        wifiDialog?.dismiss()
        wifiDialog = null
        // Only the resume poll is cancelled here; a pending checkWifiContinuously stays queued
        // until onDestroy clears the handler.
        handler.removeCallbacks(checkWifiOnResume)
        super.onPause()
    }

    public override fun onStop() {
        shouldCancelDiscovery = true
        // An explicit unbind does not deliver onServiceDisconnected, so the cleanup is called by
        // hand. That cleanup also unbinds DiscoverService through endComputerDiscovery.
        unbindService(transferConnection)
        transferConnection.performServiceDisconnected()
        super.onStop()
    }

    override fun onDestroy() {
        // A null token removes every pending runnable and message, including
        // checkWifiContinuously.
        handler.removeCallbacksAndMessages(null)
        wifiDialog?.dismiss()
        wifiDialog = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.menu_discover_devices, menu)
        return true
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ) : Boolean {
        when (item.itemId) {
            R.id.item_enter_ip -> {
                val dialogView = View.inflate(this, R.layout.alert_enter_device, null)
                val etName = dialogView.findViewById<EditText>(R.id.etName)
                val etIP = dialogView.findViewById<EditText>(R.id.etIP)

                etIP.setFilters(arrayOf(
                    InputFilter { source, start, end, dest, dstart, dend ->
                        if (end > start) {
                            val destTxt = dest.toString()
                            val resultIP = StringBuilder(destTxt).replace(dstart, dend, source.subSequence(start, end).toString())
                            // The pattern accepts prefixes such as "10." or "10.0.0", so the user
                            // can type the address step by step. An address that is still partial
                            // can be saved with OK.
                            if (!resultIP.matches(Regex("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))) {
                                return@InputFilter ""
                            } else {
                                val splits = resultIP.split("\\.".toRegex())
                                for (octet in splits) {
                                    // A trailing dot yields an empty last piece ("10." splits to
                                    // "10" and ""), which is skipped so toInt does not throw. The
                                    // pattern allows at most three digits, so toInt cannot
                                    // overflow.
                                    if (octet.isNotBlank() && octet.toInt() > 255) {
                                        return@InputFilter ""
                                    }
                                }
                            }
                        }
                        return@InputFilter null
                    }
                ))

                val builder = AlertDialog.Builder(this)
                builder
                    .setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        val manualDevice = ManualDeviceItem()
                        // Each manual entry gets a fresh GUID. It is upper-cased with Locale.ROOT
                        // so that locale-specific casing rules cannot change its letters.
                        manualDevice.deviceGuid = UUID.randomUUID().toString().uppercase(
                            Locale.ROOT
                        )
                        manualDevice.deviceIP = etIP.text.toString()
                        manualDevice.deviceName = etName.text.toString()
                        // With an empty IP the dialog simply closes and nothing is stored.
                        if (manualDevice.deviceIP.isEmpty()) {
                            // no address entered, nothing to add
                        } else {
                            if (manualDevice.deviceName.isEmpty()) {
                                manualDevice.deviceName = "Computer"
                            }

                            // remove duplicates, if necessary
                            manualDevices.removeIf { dev ->
                                dev.deviceIP.equals(manualDevice.deviceIP)
                            }

                            // The new entry goes to the front of both the stored list and the
                            // shown list.
                            manualDevices.add(0, manualDevice)
                            Util.storeManualDevices(this, manualDevices)

                            val deviceItem = getDeviceItemFromManual(manualDevice)
                            computerResults.add(0, deviceItem)
                            computerAdapter?.notifyDataSetChanged()

                            val intent = Intent(this, PairingActivity::class.java)
                            intent.putExtra("computer", deviceItem)
                            // Pairing starts at once for the new entry, without the shared-element
                            // animation used for row taps.
                            pairingLauncher.launch(intent)
                        }
                    }
                    .setNegativeButton(getString(android.R.string.cancel)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Manual entries carry no protocol data, so they get the current protocol version, which
     * passes the version check on tap, and the fixed port 7889.
     */
    private fun getDeviceItemFromManual(
        manualItem: ManualDeviceItem
    ) : DeviceItem {
        val item = DeviceItem()
        item.deviceGuid = manualItem.deviceGuid
        item.deviceIP = manualItem.deviceIP
        item.deviceName = manualItem.deviceName
        item.protocolVersion = TransferService.CONNECTION_PROTOCOL_VERSION
        item.port = 7889
        item.isManual = true
        return item
    }

    public override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * True only when DiscoverService is bound and has accepted the callback.
     */
    private fun restartWifiRecv() : Boolean {
        return discoverConnection.restartDiscover()
    }

    private fun requestWifiIntent() {
        // The result of this panel is handled by request code in onActivityResult, which recreates
        // the activity.
        val panelIntent = Intent(Settings.Panel.ACTION_WIFI)
        startActivityForResult(panelIntent, ACTIVITY_RESULT_ENABLE_WIFI)
    }

    private val transferConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            // The cast relies on TransferService's onBind returning its LocalBinder.
            transferService = (service as TransferService.LocalBinder).getService()
            serviceBound = true
            // Rows already listed, such as manual entries, get their connected flag before
            // discovery adds more.
            updateConnectedState()
            beginComputerDiscovery()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            performServiceDisconnected()
        }

        // Runs both when the system drops the service unexpectedly and from onStop after an
        // explicit unbind.
        fun performServiceDisconnected() {
            serviceBound = false
            endComputerDiscovery()
        }
    }

    /**
     * One object is both the DiscoverService connection and the found-device callback, so
     * addCallback and removeCallback always receive the same instance.
     */
    private val discoverConnection = object : ServiceConnection, DiscoverService.DeviceFoundCallback {
        private var discoverService: DiscoverService? = null

        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            discoverService = (service as DiscoverService.LocalBinder).getService()
            // If registration fails, the callback is removed and checkWifiContinuously retries it
            // every second.
            if (!initDiscover()) {
                discoverService?.removeCallback(this)
                checkWifiContinuously.run()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            performServiceDisconnected()
        }

        fun performServiceDisconnected() {
            shutdownDiscover()
        }

        fun initDiscover() : Boolean {
            // Returns false while DiscoverService is not yet bound.
            return discoverService?.addCallback(this) ?: false
        }

        fun shutdownDiscover() {
            discoverService?.removeCallback(this)
        }

        fun restartDiscover(): Boolean {
            // Removing before adding keeps the same callback from being registered twice.
            shutdownDiscover()
            return initDiscover()
        }

        override fun deviceFound(device: DeviceItem) {
            // runOnUiThread runs the block at once on the UI thread or posts it there, so the list
            // and views are only touched on that thread.
            this@DiscoverDevicesActivity.runOnUiThread {
                // The loading panel hides on the first discovered device; manual entries alone
                // leave it visible.
                findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                // contains relies on DeviceItem equality, so a device that is reported again is
                // listed once. A copy is stored, so setting isConnected does not change the object
                // the service passed in.
                if (!computerResults.contains(device)) {
                    val computer = transferService?.getConnectedServer()
                    val newItem = device.copy()
                    newItem.isConnected = computer != null && computer == newItem
                    computerResults.add(newItem)
                    computerAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Checks each row against TransferService's current server and refreshes the list once at the
     * end.
     */
    private fun updateConnectedState() {
        val computer = transferService?.getConnectedServer()
        for (current in computerResults) {
            current.isConnected = computer != null && computer == current
        }
        computerAdapter?.notifyDataSetChanged()
    }

    private fun beginComputerDiscovery() {
        // When a bind already exists it is released first. The flag is then false, so the second
        // check always binds again and a reconnect of TransferService never stacks two binds.
        if (discoverServiceRequested) {
            endComputerDiscovery()
        }
        if (!discoverServiceRequested) {
            discoverServiceRequested = true
            bindService(Intent(this, DiscoverService::class.java), discoverConnection, BIND_AUTO_CREATE)
        }
    }

    private fun endComputerDiscovery() {
        if (discoverServiceRequested) {
            discoverServiceRequested = false
            // Unbinding does not trigger onServiceDisconnected, so the callback is removed from
            // DiscoverService by hand.
            unbindService(discoverConnection)
            discoverConnection.performServiceDisconnected()
        }
    }
}
