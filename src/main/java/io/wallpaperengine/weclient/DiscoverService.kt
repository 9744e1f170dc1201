/*
 * Listens for UDP multicast pings from PCs on the local network and passes each well-formed one as
 * a DeviceItem to every registered callback. Clients bind through LocalBinder; addCallback starts
 * or restarts discovery, and removeCallback stops it once no callback remains. beginDiscovery
 * opens the socket and starts a thread that parses pings until the socket is closed, and
 * endDiscovery closes that socket. The listener thread reads the callback list while other threads
 * change it.
 */
package io.wallpaperengine.weclient

import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.Util
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DiscoverService : Service() {
    companion object {
    }

    interface DeviceFoundCallback {
        fun deviceFound(device: DeviceItem)
    }

    /**
     * Copy-on-write, so the listener thread can iterate while callbacks are added or removed.
     */
    private val callbacks = CopyOnWriteArrayList<DeviceFoundCallback>()
    private val binder = LocalBinder()


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //the service is not restarted by the system after being killed
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Returns whether listening began; each added callback restarts discovery with a fresh socket.
     */
    @Synchronized
    fun addCallback(callback: DeviceFoundCallback): Boolean {
        callbacks.add(callback)

        //stop the running discovery before starting it again
        if (callbacks.size > 1) {
            endDiscovery()
        }

        return beginDiscovery()
    }

    @Synchronized
    fun removeCallback(callback: DeviceFoundCallback) {
        callbacks.remove(callback)

        if (callbacks.size == 0) {
            endDiscovery()
        }
    }

    /**
     * Socket of the latest discovery run; closing it stops that run's listener thread.
     */
    private var discoverSocket: DatagramSocket? = null

    private fun beginDiscovery(): Boolean {
        // A previous socket is closed first, so its receive call throws and its thread exits.
        if (discoverSocket != null) {
            discoverSocket?.close()
            discoverSocket = null
        }

        val socket = MulticastSocket(7884)
        discoverSocket = socket

        val isWifiOnAndConnected = Util.checkWifiOnAndConnected(this)
        // Listening needs Wi-Fi connected or tethering on; otherwise no thread starts and false is
        // returned.
        val canListen = (isWifiOnAndConnected || Util.checkWifiTetheringON(this))

        socket.apply {
            //allow listening even if the port is already in use
            try { this.reuseAddress = true } catch (_: java.lang.Exception) { }

            //join the multicast group
            try { this.joinGroup(InetAddress.getByName("239.100.0.1")) } catch (_: java.lang.Exception) { }
        }

        val wifiManager: WifiManager = this.getSystemService(WIFI_SERVICE) as WifiManager
        // Each run creates its own lock. Its listener thread releases it on exit, or it is
        // released at once when not listening.
        val multicastLock: WifiManager.MulticastLock = wifiManager.createMulticastLock("multicastLock")

        multicastLock.setReferenceCounted(true)
        multicastLock.acquire()

        val listening = canListen && !socket.isClosed

        var firstPcUdp = true

        if (listening) {
            //listen for pings of the form WallpaperEngine/Ping:port:name:protocolVersion:guid until the socket is closed
            thread {
                // Datagrams longer than 128 bytes are cut to the buffer size.
                val buff = ByteArray(128)
                val pingPacket = DatagramPacket(buff, buff.size)

                try {
                    while (!socket.isClosed) {
                        socket.receive(pingPacket)
                        val ping = (String(pingPacket.data, 0, pingPacket.length))

                        if (firstPcUdp) {
                            Util.log("First PC discovered: $ping")
                            firstPcUdp = false
                        }

                        if (ping.startsWith("WallpaperEngine/Ping:")) {
                            try {
                                val split = ping.split(':')

                                // Example: a ping with port 12345, name Desk, version 3 and a guid
                                // splits into exactly 5 parts; a name containing a colon gives
                                // more parts and the ping is dropped.
                                if (split.size != 5) {
                                    continue
                                }

                                val portString = split[1]

                                // Only five-digit ports are accepted, so 8080 is skipped while
                                // 12345 passes.
                                if (portString.length != 5) {
                                    continue
                                }

                                // A non-numeric port or version throws NumberFormatException, and
                                // the catch below drops only that ping.
                                val port = portString.toInt()
                                val name = split[2].trim()
                                val guid = split[4]

                                val newItem = DeviceItem()
                                newItem.deviceName = name
                                newItem.deviceIP = pingPacket.address.hostAddress?: ""
                                newItem.deviceGuid = guid
                                newItem.port = port
                                newItem.protocolVersion = (split[3]).toInt()

                                // Callbacks run on this listener thread, not the main thread.
                                callbacks.forEach {
                                    it.deviceFound(newItem)
                                }
                            } catch (_: java.lang.Exception) { }
                        }
                    }
                } catch (_: java.lang.Exception) { }

                // Reached once closing the socket makes receive throw and ends the loop.
                multicastLock.release()
            }
        } else {
            multicastLock.release()
        }

        return  listening
    }

    @Synchronized
    private fun endDiscovery() {
        if (discoverSocket != null) {
            discoverSocket?.close()
            discoverSocket = null
        }
    }

    /**
     * Lets clients bound in the same process reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DiscoverService = this@DiscoverService
    }

}
