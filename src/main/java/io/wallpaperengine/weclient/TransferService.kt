package io.wallpaperengine.weclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import io.wallpaperengine.wedata.DownloadInfo
import io.wallpaperengine.wedata.RSAPublicKeyHelper
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.TcpClient
import io.wallpaperengine.weutil.Util

class TransferService : Service() {
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): TransferService {
            // Return this instance of TransferService so clients can call public methods
            return this@TransferService
        }
    }

    companion object {
        // The supported PKGM protocol version
        const val MPKG_SUPPORT_VERSION = "PKGM0020"
        const val CONNECTION_PROTOCOL_VERSION = 4

        // The broadcast string to terminate a running transfer connection.
        const val BROADCAST_DISCONNECT = "io.wallpaperengine.weclient.DISCONNECT"
    }

    // Client instances, used to connect to the desktop application.
    private var client: TcpClient? = null

    // Callbacks registered by bound clients
    private var callbackDisconnect: ((serverdevice: DeviceItem) -> Unit)? = null
    private var callbackDownload: ((downloadInfo: DownloadInfo) -> Unit)? = null

    // Number of clients currently bound to this service.
    private var numberOfClients: Int = 0

    // This is needed to prevent automatic recconnection to a specific server when the user has already executed the disconnect UI button
    // This shall be true unless the disconnect button on the primary notification is pressed (shall make it false).
    private var autoConnectAllowed: Boolean = true;

    // Helper for receiving the broadcast for terminating the connection.
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            forceDisconnect()
        }
    }

    /**
     * Get the disconnect receiver.
     */
    fun getDisconnectReceiver() : BroadcastReceiver {
        return disconnectReceiver;
    }

    // Notification IDs and the Notification Manager to launch and manipulate connection notifications.
    private lateinit var notificationChannelId: String
    private lateinit var notificationManager: NotificationManager
    private var lastNotificationText = ""

    // Statistics display for the notification intents.
    private var lastConnectedServer = ""
    private var currentDownloads: Int = 0
    private var currentDownloadSize: Long = 0
    private var completedDownloads: Int = 0

    // Handlers set and sync to the main thread
    private lateinit var handler: Handler
    private var isWaitingForIdleDisconnect: Boolean = false

    // Wakelock held while a connection is active
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent): IBinder {
        numberOfClients++
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        numberOfClients--
        if (numberOfClients == 0) {
            // Shall we terminate this service?
            // Check if client is online AND we do not have any more pending downloads (because killing
            // the service will also disconnect stream-able downloads)
            if (client != null) {
                // If client is NOT connected - we may CONSIDER killing the service
                if (client!!.getConnectedServer() == null) {
                    terminateService()
                }
                // Else if client is connected AND there are no more downloads, we can kill the service.
                else if ((client!!.pendingDownloads == 0)) {
                    terminateService()
                }
                // Otherwise, do not kill the service yet
            } else {
                terminateService()
            }
        }
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        // Create a notification channel id
        notificationChannelId = packageName

        // Get the notification manager
        notificationManager = this.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

        // Register handler
        handler = Handler(this.mainLooper)

        // Register the broadcast receiver to be used when required by the client
        val filter = IntentFilter()
        filter.addAction(BROADCAST_DISCONNECT)
        // Registration failures are swallowed so that creating the service never fails because of
        // the receiver.
        try {
            // The receiver is exported so the notification's broadcast PendingIntent can reach it.
            this.registerReceiver(disconnectReceiver, filter, Context.RECEIVER_EXPORTED)
        } catch (_: Throwable) { }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service is not recreated after the process is killed. It lives only as long as it is
        // bound or connected.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Attempt to notifiy the connected client
        cancelPairingAttempt()

        // Attempt to unregister the broadcast receiver
        try { unregisterReceiver(disconnectReceiver) } catch (_: Throwable) { }

        // Release detached wakelock
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
                wakeLock = null
            }
        }
    }

    /**
     * The system calls this when the data-sync foreground time limit is reached. The service stops
     * itself here.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)

        // The system is demanding a termination for this foreground service. Terminate service.
        stopSelf()
    }

    private fun createNotificationBuilder() : NotificationCompat.Builder {
        // Setup a notification builder
        // When the notification is clicked / tapped, open the content activity
        val notificationIntent = Intent(this, BrowseActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Create a pending intent
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0,
            notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create the disconnect action for the notification.
        val disconnectIntent = Intent()
        disconnectIntent.action = BROADCAST_DISCONNECT
        // Request code 1 keeps this PendingIntent separate from the content intent, which uses
        // request code 0.
        val disconnectPendingIntent = PendingIntent.getBroadcast(this, 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val disconnectAction = NotificationCompat.Action.Builder(
            0,
            this.getString(R.string.notification_connection_message_disconnect),
            disconnectPendingIntent
        ).build()

        return NotificationCompat.Builder(this, notificationChannelId)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.we_logo_white_small)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .addAction(disconnectAction)
    }

    private fun startConnectionForeground(connectedServer: DeviceItem) {
        // Reset download stats
        currentDownloadSize = 0
        currentDownloads = 0
        completedDownloads = 0

        // Create a notification channel for Android Oreo and above.
        lastNotificationText = ""
        // The channel is created every time a connection starts. Creating one with an existing id
        // updates it rather than adding another.
        val notificationChannel = NotificationChannel(
            notificationChannelId,
            "Wallpaper Engine Transfer Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.lightColor = R.color.wp_blue
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(notificationChannel)

        // Setup a notification builder
        val notificationBuilder = createNotificationBuilder()

        val notification = notificationBuilder
            .setContentText(String.format(this.getString(R.string.notification_connection_message_idle), connectedServer.deviceName))
            .build()
        lastConnectedServer = connectedServer.deviceName

        // Launch this service as a foreground service
        ServiceCompat.startForeground(
            this,
            2,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

        // Acquire wakelock while we are here
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
                wakeLock = null
            }
        }
        var powerService = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerService.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "TransferService::lock"
        )
        // 30 * 60 * 1000 = 1,800,000 ms.
        wakeLock!!.acquire(30 * 60 * 1000L /*30 minutes*/)
    }

    private fun stopConnectionForeground() {
        stopForeground(true)
        // The wake lock taken for the connection goes with it; the next connection takes a new one.
        if (wakeLock?.isHeld == true) wakeLock!!.release()
    }

    private fun terminateService() {
        // Stop any idle connection requests
        handler.removeCallbacks(idleDisconnect)

        // Destroy this service.
        this.stopSelf()
    }

    public fun canAutoConnect() : Boolean {
        return  autoConnectAllowed
    }

    /**
     * This runs on the main thread through the handler. The service stops only when no client is
     * bound.
     */
    private fun backgroundDisconnect() {
        handler.post {
            if (client != null) {
                client!!.disconnect()
            }

            if (numberOfClients == 0) {
                terminateService()
            }
        }
    }

    private fun forceDisconnect() {
        // Communicate to the main thread to disconnect from server
        handler.post {
            // Disable autoconnect reconnections
            autoConnectAllowed = false

            if (client != null) {
                client!!.disconnect()
            }

            if (numberOfClients == 0) {
                terminateService()
            }
        }
    }


    private fun updateNotification(data: DownloadInfo) {
        // Download tracking events
        when (data.command) {
            "beginUpload" -> {
                // Add count, and reset completed request count if new transactions should start
                if (currentDownloads == 0) {
                    completedDownloads = 0
                }
                currentDownloads++
            }
            "transmissionStart" -> {
                // Setup the download progress structures
                currentDownloadSize = data.size
                // A start only records the size. It returns before the notification step because
                // the counts shown have not changed.
                return
            }
            "transmissionContinue" -> {
                // Update progress
                if (currentDownloadSize > 0) {
                    // Each continue event subtracts its chunk size from the remaining bytes. At
                    // zero or below, the item moves from current to completed. Example: a 1000
                    // byte start followed by chunks of 600 and 400 completes the item on the
                    // second chunk.
                    currentDownloadSize -= data.size

                    // Is transmission okay?
                    if (currentDownloadSize <= 0) {
                        currentDownloads--
                        completedDownloads++
                        currentDownloadSize = 0
                    }
                }
            }
            "transmissionCancel" -> {
                // A cancel with size 0 is the only one that adjusts the counters. It removes the
                // cancelled item from the current count, which never counted it as completed.
                if (data.size == 0L) {
                    currentDownloads--
                }
            }

            else -> return
        }

        // Update notification
        val builder = createNotificationBuilder()
        var newNotificationText = ""

        if (currentDownloads == 0) {
            newNotificationText = String.format(
                this.getString(R.string.notification_connection_message_idle),
                lastConnectedServer
            )
            builder.setContentText(newNotificationText)
        } else {
            // With 2 completed and 3 current, the text reads item 3 of 5 and the bar shows 2 out
            // of 5.
            newNotificationText = String.format(
                this.getString(R.string.notification_connection_message_downloading),
                completedDownloads + 1, // Current item
                completedDownloads + currentDownloads // Total items
            )
            builder.setProgress(
                currentDownloads + completedDownloads,
                completedDownloads, false
            )
                .setContentText(newNotificationText)
        }

        // Update only if notification text / progress changed
        if (newNotificationText != lastNotificationText) {
            lastNotificationText = newNotificationText
            notificationManager.notify(2, builder.build())
        }
    }

    public fun beginIdleDisconnect() {
        handler.post {
            // Both runnables are removed first, so repeated calls never stack several timers. Only
            // the latest request stays scheduled.
            handler.removeCallbacks(delaybeginIdleDisconnect)
            handler.removeCallbacks(idleDisconnect)
            isWaitingForIdleDisconnect = true
            if (client != null) {
                // While downloads are still pending, the idle check is re-posted every second
                // instead of starting the 5 second disconnect timer. The timer only starts once
                // the pending count reaches zero.
                if (client!!.pendingDownloads != 0) {
                    handler.postDelayed(delaybeginIdleDisconnect, 1000)
                    return@post
                }
            }
            handler.postDelayed(idleDisconnect, 5000)
        }
    }

    private val idleDisconnect = Runnable {
        backgroundDisconnect()
    }
    private val delaybeginIdleDisconnect = Runnable {
        beginIdleDisconnect()
    }

    public fun cancelIdleDisconnect() {
        handler.post {
            isWaitingForIdleDisconnect = false
            handler.removeCallbacks(idleDisconnect)
        }
    }

    public fun beginPairing(target: DeviceItem, uuid: String, pairingCallback: (String) -> Unit) {
        // Any earlier client is disconnected and its foreground state dropped before a new client
        // replaces it.
        cancelPairingAttempt()
        client = TcpClient(this, target, pairingCallback, uuid)
        client?.setConnectCallback {
            // Connect and disconnect callbacks are posted to the main thread, so foreground state
            // and counters change on one thread only.
            handler.post {
                // Activate a foreground service for the connection
                startConnectionForeground(it)
            }
        }
        client?.setDisconnectCallback {
            // Run operation on the main thread
            handler.post {
                stopConnectionForeground()

                if (callbackDisconnect != null) {
                    callbackDisconnect!!.invoke(it)
                }
            }
        }
        client?.setDownloadCallback {
            // The download callback runs on the client's thread. Only the copy crosses to the main
            // thread, so notification counters are only touched there.
            val data = it.clone()
            // The clone is taken here, on the calling thread, because the posted update runs later
            // on the main thread, while the original object still goes to the bound client's
            // callback at once.
            handler.post {
                updateNotification(data)
                if (isWaitingForIdleDisconnect) {
                    // While an idle disconnect is wanted, every download event restarts the wait.
                    // The 5 second countdown therefore begins after the last activity.
                    beginIdleDisconnect()
                }
            }
            if (callbackDownload != null) {
                callbackDownload!!.invoke(it)
            }
        }
        client?.connect()
    }


    public fun getConnectedServer() : DeviceItem? {
        if (client != null) {
            return client!!.getConnectedServer()
        }
        return  null
    }
    public fun sendPin(pin: String, context: Context, callback: (status: Boolean, message: String, authenticatedKey: RSAPublicKeyHelper?) -> Unit) {
        // Without a client this returns without calling the callback.
        if (client == null) {
            return
        }
        val deviceName = Util.getCustomDeviceName(context)
        val appVersion = context.getString(R.string._auto_app_version)
        client?.performAuthentication(pin,deviceName,appVersion,callback)
    }

    public fun setDisconnectCallback(callback: (serverdevice: DeviceItem) -> Unit) {
        this.callbackDisconnect = callback
    }
    public fun setDownloadCallback(callback: (downloadInfo: DownloadInfo) -> Unit) {
        this.callbackDownload = callback
    }

    private fun cancelPairingAttempt() {
        // Stop foreground stuff
        stopConnectionForeground()

        // Drop connection
        if (client != null) {
            if (client != null) {
                client!!.disconnect()
            }
        }
    }
}
