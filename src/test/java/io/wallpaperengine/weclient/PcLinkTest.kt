/*
 * Exercises the link between the phone and a DesktopStandIn over loopback: discovery lists, manual
 * PC entries, PIN pairing, reconnection, package transfer with progress, cancel and disconnect,
 * and connection failures. setUp marks the active network as Wi-Fi, binds TransferService and
 * DiscoverService to Robolectric-built instances so activities and tests share them, and starts a
 * peer named Desk at version 4. Everything started during a test registers a stop in teardown, and
 * those stops run in reverse order afterwards. The work runs on background threads, so tests wait
 * with waitFor, which idles the main looper between checks until a condition holds.
 */
package io.wallpaperengine.weclient

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import desktop.DesktopStandIn
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.TcpClient
import io.wallpaperengine.weutil.Util
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** The PC link against the desktop stand-in on loopback, the phone on an active Wi-Fi network. */
@RunWith(RobolectricTestRunner::class)
class PcLinkTest {
    /**
     * TemporaryFolder gives each test a fresh directory for the peers' properties files and the
     * package copies, and removes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These controllers are created and bound in setUp, so transfer.get() returns the same object
     * the activities talk to.
     */
    private val transfer = Robolectric.buildService(TransferService::class.java)
    private val discover = Robolectric.buildService(DiscoverService::class.java)
    /**
     * Stop actions in registration order; tearDown runs them newest first.
     */
    private val teardown = ArrayList<() -> Unit>()
    private lateinit var desktop: DesktopStandIn

    @Before
    fun setUp() {
        // Adds the Wi-Fi transport to the active network's capabilities, so the app's network
        // checks see Wi-Fi.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // For each service, registers its onBind result for bindService with an explicit intent to
        // that class, so binding from app code reaches the instance created here instead of a new
        // one.
        for (service in listOf(transfer, discover)) {
            val type = service.get().javaClass
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type),
                service.create().get().onBind(Intent()))
        }
        desktop = standIn("Desk", 4)
    }

    @After
    fun tearDown() {
        // Reversing stops the activities launched during the test before the peers started
        // earlier; after that the transfer service is destroyed.
        teardown.reversed().forEach { it() }
        transfer.destroy()
    }

    private fun standIn(name: String, version: Int) =
        DesktopStandIn(tmp.root.toPath().resolve("$name.properties"), 0, "127.0.0.1", 7884).also {
            it.name = name
            it.version = version
            it.start()
            teardown += it::stop
        }

    /**
     * Registers pause and stop, so the activity is no longer resumed once the peers are stopped.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().also { teardown += { it.pause().stop() } }.get()

    /**
     * The default DeviceItem matches the running Desk peer's guid and port at protocol version 4.
     */
    private fun pairing(pc: DeviceItem = DeviceItem().apply {
        deviceName = "Desk"; deviceIP = "127.0.0.1"; deviceGuid = desktop.guid(); port = desktop.port(); protocolVersion = 4
    }) = launch(PairingActivity::class.java, Intent(app, PairingActivity::class.java).putExtra("computer", pc))

    /** Pairs through PairingActivity with the typed PIN and returns the intent it opens Browse with. */
    private fun pair(activity: PairingActivity = pairing()): Intent {
        // Setting the PIN view's text is all it takes to start pairing; the helper then waits up
        // to 10 s for PairingActivity to start its next activity.
        activity.findViewById<TextView>(R.id.pvPC).text = desktop.pin()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    private fun waitFor(condition: () -> Boolean) {
        // Checks after each idle, so callbacks posted from background threads have run. Fails with
        // "timed out" once 10 s have passed, and sleeps 20 ms between rounds.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly; every
     * ViewGroup is searched through its children.
     */
    private fun View.shows(text: String): Boolean =
        (this is TextView && this.text.toString() == text) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    private fun Activity.shows(text: String) = window.decorView.shows(text)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only looks at the list's current child views, matching on the tvName text, so a row must be
     * laid out to be found.
     */
    private fun row(list: ListView, name: String) =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.text(R.id.tvName) == name }

    private fun click(list: ListView, name: String) {
        val row = row(list, name)!!
        list.performItemClick(row, list.indexOfChild(row), 0)
        // Idling lets the click's handler take effect, such as a dialog or a started activity,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun status(browse: BrowseActivity) = browse.window.decorView.text(R.id.tvConnectionStatus)

    /**
     * Lazy because the TemporaryFolder rule creates its root only when the test runs, after the
     * class's properties are initialised; the two official packages are copied out of assets.
     */
    private val packages by lazy {
        listOf("plain_blue.mpkg", "plain_green.mpkg").map { name ->
            tmp.newFile(name).apply { writeBytes(app.assets.open("official/$name").readBytes()) }
        }
    }

    /** What the browse grid holds of received wallpapers, with the notification's text, at each change. */
    private fun record(browse: BrowseActivity): List<String> {
        // The returned list keeps growing as the observers fire; observeForever delivers the
        // current value at once, so the first entry is the grid before any transfer.
        val seen = ArrayList<String>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The text of the notification with id 2, or null while no such notification is posted.
        fun text() = notifications.getNotification(2)?.extras?.getCharSequence(Notification.EXTRA_TEXT)
        browse.wallpaperViewModel.wallpapers.observeForever { list ->
            seen += list.filter { it.progress < 100 || it.filePath.startsWith("downloads/") }
                .joinToString(prefix = "[", postfix = "] | ${text()}") { "${it.title} ${it.progress}" }
        }
        browse.wallpaperViewModel.lastChangedWallpaper.observeForever {
            // Single-item changes also carry the file path, which stays empty until the package is
            // complete, as in the expected "plain_blue 41  |" lines.
            if (it != null) seen += "${it.title} ${it.progress} ${it.filePath} | ${text()}"
        }
        return seen
    }

    @Test
    fun listsPcsFromTheirPingsAndTellsAnotherVersionApart() {
        // Old PC runs at version 3 next to Desk at version 4; both answer on loopback, so both
        // rows show 127.0.0.1.
        standIn("Old PC", 3)
        val activity = launch(DiscoverDevicesActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.results)
        waitFor { row(list, "Desk") != null && row(list, "Old PC") != null }
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), listOf("Desk", "Old PC").map { row(list, it)!!.text(R.id.tvIP) })

        click(list, "Old PC")
        // Picking a PC of another version shows the wrong-version dialog with its name and starts
        // nothing; picking Desk opens PairingActivity with the DeviceItem carrying Desk's guid.
        assertEquals(app.getString(R.string.browse_pc_wrong_version, "Old PC"), dialogMessage())
        assertNull(shadowOf(activity).nextStartedActivity)
        click(list, "Desk")
        val pairing = shadowOf(activity).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, pairing.component!!.className)
        assertEquals(desktop.guid(), (pairing.getSerializableExtra("computer") as DeviceItem).deviceGuid)
    }

    @Test
    fun addsAPcByIpAndRemovesIt() {
        val activity = launch(DiscoverDevicesActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.results)
        fun add(name: String, ip: String) {
            // A PC is added through the enter-IP menu item's dialog; waiting for its row makes
            // sure the list has refreshed.
            shadowOf(activity).clickMenuItem(R.id.item_enter_ip)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<TextView>(R.id.etName)!!.text = name
            dialog.findViewById<TextView>(R.id.etIP)!!.text = ip
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { row(list, name) != null }
        }
        add("Manual", "127.0.0.1")

        // Adding a PC opens pairing at once with a manual DeviceItem on port 7889, and the entry
        // is stored among the manual devices.
        val pc = shadowOf(activity).nextStartedActivity.getSerializableExtra("computer") as DeviceItem
        assertEquals(listOf("127.0.0.1", 7889, true), listOf(pc.deviceIP, pc.port, pc.isManual))
        assertEquals("127.0.0.1", Util.readManualDevices(app).single().deviceIP)

        // A PC added at the top while the remove dialog is up leaves the picked row to go
        row(list, "Manual")!!.findViewById<View>(R.id.ivRemove).performClick()
        val remove = ShadowDialog.getLatestDialog() as AlertDialog
        add("Second", "127.0.0.2")
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { row(list, "Manual") == null }
        assertEquals(listOf("127.0.0.2"), Util.readManualDevices(app).map { it.deviceIP })
    }

    @Test
    fun pairsWithThePrintedPinAfterAWrongOne() {
        val activity = pairing()
        val pinView = activity.findViewById<TextView>(R.id.pvPC)
        // Any PIN other than the printed one: 1111 when the real PIN is 0000, otherwise 0000, so
        // this guess is always wrong.
        pinView.text = if (desktop.pin() == "0000") "1111" else "0000"
        waitFor { activity.shows(app.getString(R.string.pair_with_pc_pin_wrong)) }
        // After a wrong PIN the input stays visible for another try.
        assertEquals(View.VISIBLE, pinView.visibility)

        val home = pair(activity)
        assertEquals(BrowseActivity::class.java.name, home.component!!.className)
        val stored = Util.readPairings(app)[desktop.guid()]!!
        // The stored pairing keeps the PIN and the PC's public key, whose modulus is 2048 bits
        // long.
        assertEquals(listOf(desktop.pin(), 2048), listOf(stored.pin, stored.publicKeyBlob.modulus.bitLength()))
        // Pairing leaves TransferService connected to Desk, and Browse opened with the returned
        // intent reports the connection.
        assertEquals(desktop.guid(), transfer.get().getConnectedServer()!!.deviceGuid)
        val browse = launch(BrowseActivity::class.java, home)
        assertEquals(app.getString(R.string.browse_connected_to_pc, "Desk"), status(browse))
    }

    @Test
    fun reconnectsAPairedPcWithItsStoredPin() {
        pair()
        desktop.disconnect()
        waitFor { transfer.get().getConnectedServer() == null }
        val discovery = launch(DiscoverDevicesActivity::class.java)
        val list = discovery.findViewById<ListView>(R.id.results)
        waitFor { row(list, "Desk") != null }
        click(list, "Desk")
        // The discovery click's intent, launched as an activity, finds the stored pairing and
        // connects without a PIN: the PIN view stays empty, and Browse is started with
        // connectionSuccess set to the PC's name.
        val pairing = launch(PairingActivity::class.java, shadowOf(discovery).nextStartedActivity)
        waitFor { shadowOf(pairing).peekNextStartedActivity() != null }
        assertEquals("Desk", shadowOf(pairing).nextStartedActivity.getStringExtra("connectionSuccess"))
        assertEquals("", pairing.findViewById<TextView>(R.id.pvPC).text.toString())

        // Browse connects by itself when the paired PC pings
        desktop.disconnect()
        waitFor { transfer.get().getConnectedServer() == null }
        // Browse is launched here without the pairing intent, yet must reach the connected status
        // within waitFor's 10 s.
        val browse = launch(BrowseActivity::class.java)
        waitFor { status(browse) == app.getString(R.string.browse_connected_to_pc, "Desk") }
        assertEquals(desktop.guid(), transfer.get().getConnectedServer()!!.deviceGuid)
    }

    @Test
    fun receivesPackagesWithProgressInTheGridAndTheNotification() {
        val browse = launch(BrowseActivity::class.java, pair())
        val seen = record(browse)
        // With chunk set to 200 before sending, the expected record below shows two intermediate
        // values, 41 and 82, for each package.
        desktop.chunk = 200
        desktop.send(packages)
        // The transfer is done once the last recorded line is plain_green at 100.
        waitFor { seen.last().startsWith("plain_green 100") }
        // The first line is the grid before the transfer.
        assertEquals("""
            [plain_blue 0] | Receiving wallpaper 1 of 1
            [plain_green 0, plain_blue 0] | Receiving wallpaper 1 of 2
            [plain_blue 0, plain_green 0] | Receiving wallpaper 1 of 2
            plain_blue 41  | Receiving wallpaper 1 of 2
            plain_blue 82  | Receiving wallpaper 1 of 2
            plain_blue 100 downloads/plain_blue.mpkg | Receiving wallpaper 2 of 2
            [plain_green 0, plain_blue 100] | Receiving wallpaper 2 of 2
            plain_green 41  | Receiving wallpaper 2 of 2
            plain_green 82  | Receiving wallpaper 2 of 2
            plain_green 100 downloads/plain_green.mpkg | Connected to Desk""".trimIndent(), seen.drop(1).joinToString("\n"))
        // Each received file matches its source byte for byte.
        for (file in packages)
            assertArrayEquals(file.readBytes(), File(app.filesDir, "downloads/${file.name}").readBytes())
    }

    @Test
    fun cancelAndDisconnectFromThePcClearTheGridAndTheStatus() {
        // Turns off auto-connect, so after the disconnect below Browse stays not connected instead
        // of reconnecting the way it does in reconnectsAPairedPcWithItsStoredPin.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("general_auto_connect", false).commit()
        val browse = launch(BrowseActivity::class.java, pair())
        val seen = record(browse)
        // Holding the stand-in's lock keeps its sender from starting before the cancel is set
        synchronized(desktop) { desktop.send(packages); desktop.cancel() }
        // Four entries are the initial grid plus three changes: both packages queued at 0, then
        // the grid emptied by the cancel; substringBefore drops the notification text.
        waitFor { seen.size >= 4 }
        assertEquals(listOf("[plain_blue 0]", "[plain_green 0, plain_blue 0]", "[]"), seen.drop(1).map { it.substringBefore(" |") })

        desktop.disconnect()
        waitFor { browse.shows(app.getString(R.string.browse_disconnected_from_pc, "Desk")) }
        assertEquals(app.getString(R.string.browse_not_connected), status(browse))

        // The data-sync time limit stops the service
        transfer.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // isStoppedBySelf is true only if the service called stopSelf.
        assertTrue(shadowOf(transfer.get()).isStoppedBySelf)
    }

    @Test
    fun aClientStoppedWhileWaitingForItsPinAuthenticatesWhenItConnectsAgain() {
        // Uses TcpClient directly, with no activity; the lambda ignores its callbacks.
        val client = TcpClient(app, DeviceItem().apply { deviceIP = "127.0.0.1"; deviceGuid = desktop.guid(); port = desktop.port() }, {}, "phone")
        client.connect()
        // The pause gives the first connection time to reach the point of waiting for a PIN before
        // it is dropped.
        Thread.sleep(1000)
        client.disconnect()
        client.connect()
        // Capacity one hands the single status from the client's callback thread to the test; poll
        // waits up to 10 s and returns null on timeout, so the assert fails instead of hanging.
        val status = ArrayBlockingQueue<String>(1)
        client.performAuthentication(desktop.pin(), "Phone", "1") { _, s, _ -> status.put(s) }
        assertEquals("AuthOK", status.poll(10, TimeUnit.SECONDS))
        client.disconnect()
    }

    @Test
    fun failsOnAnotherVersionAndOnARefusedConnection() {
        // Changing the running peer's version to 3 makes even the correct PIN fail with the
        // version message.
        desktop.version = 3
        val activity = pairing()
        activity.findViewById<TextView>(R.id.pvPC).text = desktop.pin()
        waitFor { activity.shows(app.getString(R.string.pair_with_pc_version_wrong)) }

        // Binding a ServerSocket to port 0 and closing it gives a port nothing listens on, so
        // connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val refused = pairing(DeviceItem().apply { deviceName = "Gone"; deviceIP = "127.0.0.1"; deviceGuid = "G"; port = closed; isManual = true })
        refused.findViewById<TextView>(R.id.pvPC).text = "1234"
        // The error hint shows within four simulated seconds. After twelve more, the activity has
        // finished with RESULT_CONNECTION_FAILED, and because the device is manual, the result
        // carries the manual connection-error text for the caller's dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.tvErrorHint).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(PairingActivity.RESULT_CONNECTION_FAILED, shadowOf(refused).resultCode)
        assertEquals(app.getString(R.string.pair_with_pc_connection_error_manual),
            shadowOf(refused).resultIntent.getStringExtra("dialogText"))
    }
}
