/*
 * Runs a client connection to a server device on a background thread. The connector receives the
 * server's RSA public key, then sends the device UUID, a random AES IV and a 256-bit AES key, each
 * RSA-encrypted. It then waits for an authentication request that performAuthentication queues.
 * After an "AuthOK" answer it reads AES-encrypted JSON DownloadInfo frames, appends chunks to
 * temp.dl in filesDir, moves finished files into the downloads folder and reports each step to the
 * download callback. connect() starts the connector, disconnect() stops it through the shared run
 * flag and queue, and every length prefix on the wire is a 4-byte little-endian integer.
 */
package io.wallpaperengine.weutil

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.wallpaperengine.weclient.TransferService
import io.wallpaperengine.wedata.DownloadInfo
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.wedata.RSAPublicKeyHelper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.math.BigInteger
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * The socket and stream fields are written by the connector thread and are also used by
 * disconnect() and the heartbeat thread; failureCallback receives "autherror" or "disconnected"
 * when a connector ends.
 */
class TcpClient(private val context: Context,
                private val serverInfo: DeviceItem,
                private val failureCallback: (String) -> Unit,
                private val deviceUUID: String)
{
    private var socket: Socket? = null
    private var dataOutputStream: DataOutputStream? = null
    private var dataInputStream: DataInputStream? = null

    /**
     * These callbacks are volatile because they are set from the caller's thread and invoked on
     * the connector thread.
     */
    @Volatile
    private var connectCallback: ((DeviceItem) -> Unit)? = null
    @Volatile
    private var disconnectCallback: ((DeviceItem) -> Unit)? = null
    @Volatile
    private var downloadCallback: ((DownloadInfo) -> Unit)? = null

    /**
     * State of the transfer in progress: tempTransmissionInfo.size starts as the total byte count
     * and is lowered by each chunk until it reaches zero.
     */
    private var tempWriteFile: File? = null
    private var tempTransmissionInfo: DownloadInfo? = null
    /**
     * Raised on beginUpload, lowered when a file completes, and set to 0 on cancel, on a chunk
     * error and when the connection ends.
     */
    @Volatile
    var pendingDownloads = 0

    companion object {
        /**
         * Length prefixes of zero, negative or above these limits are refused: key parts and JSON
         * messages use the command limit, encrypted chunk bodies use the data limit.
         */
        private const val MAX_SAFE_COMMAND_LENGTH = 4096;
        private const val MAX_SAFE_DATA_LENGTH = 1048592;

        /**
         * Reads exactly four bytes, low byte first, unlike DataInputStream.readInt, which is
         * big-endian; bytes 10 00 00 00 give 16, and a stream ending early throws EOFException.
         */
        fun readInt(input : DataInputStream) : Int
        {
            val intBuf = ByteArray(4)
            input.readFully(intBuf, 0, 4)

            return ByteBuffer.wrap(intBuf).order(ByteOrder.LITTLE_ENDIAN).int
        }

        /**
         * Mirror of readInt, low byte first: 256 is written as 00 01 00 00.
         */
        fun writeInt(output : DataOutputStream, value : Int) {
            output.writeByte(value and 0xFF)
            output.writeByte(value shr 8 and 0xFF)
            output.writeByte(value shr 16 and 0xFF)
            output.writeByte(value shr 24 and 0xFF)
        }

        /**
         * Returns null instead of throwing if the AES generator cannot be created or initialised.
         */
        fun generateAESKey(): SecretKey?
        {
            try {
                val generator = KeyGenerator.getInstance("AES")

                generator.init(256)

                return generator.generateKey()
            }
            catch (e: Exception) {
                return null
            }
        }

        /**
         * Frames an object as JSON encrypted with AES-CBC and PKCS5 padding, preceded by its
         * ciphertext length; a 20-byte JSON string pads to 32 bytes, so the prefix is 32.
         */
        fun <T> sendEncryptedGSONObject(outStream: DataOutputStream, gsonObject: T, iv: IvParameterSpec, key: SecretKeySpec)
        {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, iv)

            val gsonString = Gson().toJson(gsonObject)
            val encStringBytes = cipher.doFinal(gsonString.toByteArray())

            writeInt(outStream, encStringBytes.size)
            outStream.write(encStringBytes)
        }

        /**
         * Returns null for an out-of-range length without reading the body; otherwise decrypts the
         * whole frame, and doFinal throws on a wrong key or bad padding.
         */
        fun readEncryptedData(inStream: DataInputStream, iv: IvParameterSpec, key: SecretKeySpec): ByteArray?
        {
            val length = readInt(inStream)

            if (length <= 0 || length > MAX_SAFE_DATA_LENGTH)
                return null

            val encryptedData = ByteArray(length)
            inStream.readFully(encryptedData, 0, length)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, iv)

            return cipher.doFinal(encryptedData)
        }

        /**
         * Builds a reader bound to one key and IV that reads the same framing
         * sendEncryptedGSONObject writes. The Type argument tells Gson the target class, which the
         * erased T cannot supply. It returns null for a length outside 1..4096.
         */
        fun <T> makeReadDecryptFunction(tt: Type, iv: IvParameterSpec, key: SecretKeySpec): (DataInputStream) -> T?
        {
            return { inStream : DataInputStream ->
                val length = readInt(inStream)

                if (length <= 0 || length > MAX_SAFE_COMMAND_LENGTH)
                    null
                else {
                    val encryptedData = ByteArray(length)
                    inStream.readFully(encryptedData, 0, length)

                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, key, iv)

                    val commandBytes = cipher.doFinal(encryptedData)
                    val commandString: String = String(commandBytes)

                    Gson().fromJson<T>(commandString, tt)
                }
            }
        }
    }


    fun connect()
    {
        // Stops a connector that is still running, and closes its socket, before starting the new
        // one. Each connector copies the flag at start, so the old thread keeps watching the old
        // flag and the new one gets a fresh flag.
        this.shouldRun.set(false)
        this.socket?.close()
        this.shouldRun = AtomicBoolean(true)
        thread { this.connector.run() }
    }

    /**
     * Closing the streams and socket makes a read blocked in the connector throw, so it leaves
     * through its catch block and runs the shared cleanup.
     */
    fun disconnect()
    {
        this.shouldRun.set(false)

        this.dataInputStream?.close()
        this.dataOutputStream?.close()

        this.socket?.close()

        // An empty request wakes a connector that waits for one, so it sees its stopped flag.
        this.commandQueue.put(ConnectorMessage())

        // The running connector holds its own reference to the flags set to false above and to
        // its queue. The new instances only affect the next connect().
        this.shouldRun = AtomicBoolean(true)
        this.authStatus = AtomicBoolean(false)
        this.commandQueue = LinkedBlockingQueue()
    }

    /**
     * Only a connector that received "AuthOK" sets the flag, and disconnect() swaps in a false
     * one, so this returns null before authentication and after a disconnect.
     */
    fun getConnectedServer(): DeviceItem?
    {
        return if (this.authStatus.get()) this.serverInfo else null
    }

    /**
     * Only queues the request; the connector sends it once the key exchange is done. The callback
     * runs on the connector thread with the success flag, the server's status string and the
     * public key in use for that connection.
     */
    fun performAuthentication(pin: String,
                              customDeviceName: String,
                              appVersion: String,
                              callback: (Boolean, String, RSAPublicKeyHelper) -> Unit)
    {
        val connectorMsg = ConnectorMessage()

        connectorMsg.pin = pin
        connectorMsg.deviceUserName = customDeviceName
        connectorMsg.appVersion = appVersion
        connectorMsg.authCallback = callback

        this.commandQueue.put(connectorMsg)
    }

    fun setConnectCallback(callback: (DeviceItem) -> Unit)
    {
        this.connectCallback = callback
    }

    fun setDisconnectCallback(callback: (DeviceItem) -> Unit)
    {
        this.disconnectCallback = callback
    }

    fun setDownloadCallback(callback: (DownloadInfo) -> Unit)
    {
        this.downloadCallback = callback
    }

    /**
     * disconnect() replaces these three objects; a connector captures the instances present when
     * it starts, and the lambda reads them only when run, so declaring them after connect() is
     * harmless.
     */
    private var commandQueue = LinkedBlockingQueue<ConnectorMessage>()
    private var shouldRun = AtomicBoolean(true)
    private var authStatus = AtomicBoolean(false)
    private val connector = Runnable {

        //Locals.
        val shouldRun = this.shouldRun
        val authStatus = this.authStatus
        val commandQueue = this.commandQueue
        //Set once the key exchange starts and cleared after each answered auth request;
        //decides whether the failure is reported as an auth error.
        var authPending = false

        //AES stuff
        val aesKey = generateAESKey()!!

        val iv = ByteArray(16)  //AES IV's are always 16
        val rng = SecureRandom()

        rng.nextBytes(iv)   //Generate the IV!

        //Prepare the IV spec
        val ivSpec = IvParameterSpec(iv)

        //Make the key spec
        val keySpec = SecretKeySpec(aesKey.encoded, "AES")

        //Readers for the encrypted JSON messages
        val encAuthRespToken = object : TypeToken<EncAuthResponse>() {}.type
        // The readers are built once per connection, so each frame of that connection decrypts
        // with its own key and IV.
        val readFuncEncAuthResp = makeReadDecryptFunction<EncAuthResponse>(encAuthRespToken, ivSpec, keySpec)

        val downloadInfoToken = object : TypeToken<DownloadInfo>() {}.type
        val readFuncDownloadInfo = makeReadDecryptFunction<DownloadInfo>(downloadInfoToken, ivSpec, keySpec)

        try {
            //Prepare the socket stuff
            val serverAddress = InetAddress.getByName(this.serverInfo.deviceIP)
            var port = this.serverInfo.port

            Util.log("Connecting to: " + serverAddress)

            this.socket = Socket(serverAddress, port)
            this.dataInputStream = DataInputStream(this.socket!!.getInputStream())
            this.dataOutputStream = DataOutputStream(this.socket!!.getOutputStream())

            // The server opens by sending the RSA exponent, then the modulus, each
            // length-prefixed; a bad length throws here, before authPending is set, so the failure
            // is reported as "disconnected".
            var commandSize = readInt(dataInputStream!!)
            if (commandSize <= 0 || commandSize > MAX_SAFE_COMMAND_LENGTH)
                throw Exception()

            val exponentBytes = ByteArray(commandSize)
            dataInputStream!!.readFully(exponentBytes, 0, commandSize)

            commandSize = readInt(dataInputStream!!)
            if (commandSize <= 0 || commandSize > MAX_SAFE_COMMAND_LENGTH)
                throw Exception()

            val modulusBytes = ByteArray(commandSize)
            dataInputStream!!.readFully(modulusBytes, 0, commandSize)

            val publicKeyFactory = KeyFactory.getInstance("RSA")
            //Leading zero bytes keep the values positive
            val modulus = BigInteger(byteArrayOf(0, 0, 0, 0) + modulusBytes)
            val exponent = BigInteger(byteArrayOf(0, 0, 0, 0) + exponentBytes)
            val keySpecRsa = RSAPublicKeySpec(modulus, exponent)
            var pubKey = publicKeyFactory.generatePublic(keySpecRsa)
            // pubKeyBlob is the key handed to the auth callback: the received one, or the stored
            // one if a pairing exists.
            var pubKeyBlob = RSAPublicKeyHelper()
            pubKeyBlob.exponent = keySpecRsa.publicExponent
            pubKeyBlob.modulus = keySpecRsa.modulus

            //Prepare the cipher
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")

            //Send the first encrypted payload...
            var deviceNameData = Util.getDeviceName()
            // Device names longer than 32 characters are cut to 32; the result goes into the auth
            // request later.
            if (deviceNameData.length > 32)
                deviceNameData = deviceNameData.substring(0, 32)

            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            // The UUID is encrypted with the key just received, before any stored pairing is
            // looked up.
            val encodedUUID = cipher.doFinal(this.deviceUUID.toByteArray())

            writeInt(this.dataOutputStream!!, encodedUUID.size)
            this.dataOutputStream!!.write(encodedUUID)

            val pairings = Util.readPairings(context)

            // If the server's deviceGuid has a stored pairing, its saved public key replaces the
            // received one for encrypting the IV and AES key.
            if (pairings[this.serverInfo.deviceGuid] != null)
            {
                val servPair: PairedServer = pairings[this.serverInfo.deviceGuid]!!

                val serverPubKey = servPair.publicKeyBlob

                val storedKeySpec = RSAPublicKeySpec(serverPubKey.modulus, serverPubKey.exponent)
                pubKey = publicKeyFactory.generatePublic(storedKeySpec)
                pubKeyBlob = serverPubKey
            }

            // From here until an auth answer is read, any failure is reported as "autherror".
            authPending = true

            // The cipher is re-initialised before each doFinal, so the IV and the AES key go out
            // as two separate RSA blocks, each with its own length prefix.
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            val encodedIV = cipher.doFinal(iv)
            writeInt(this.dataOutputStream!!, encodedIV.size)
            this.dataOutputStream!!.write(encodedIV)

            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            val encodedKey = cipher.doFinal(aesKey.encoded)
            writeInt(this.dataOutputStream!!, encodedKey.size)
            this.dataOutputStream!!.write(encodedKey)

            //Now, let's enter the loop!
            while (shouldRun.get())
            {
                //Execute the connection callback.
                if (authStatus.get()) {
                    if (this.connectCallback != null)
                        connectCallback!!(this.serverInfo)

                    // Roughly every 3 seconds (30 sleeps of 100 ms) it writes a plain
                    // "heartbeat\n" line with no length prefix or encryption; if the write fails
                    // it closes both streams, so the blocked read in the receive loop throws and
                    // the connection ends.
                    thread(start = true) {
                        while (shouldRun.get())
                        {
                            for (i in 1..30) {
                                if (shouldRun.get())
                                    Thread.sleep(100)
                            }

                            try {
                                this.dataOutputStream!!.writeBytes("heartbeat\n")
                            }
                            catch (e: Exception) {
                                try {
                                    this.dataInputStream!!.close()
                                    this.dataOutputStream!!.close()
                                }
                                catch (ignored: IOException) {

                                }
                            }
                        }
                    }

                    // Each pass reads frames until a recognised command is handled, then reports
                    // it to the download callback.
                    command@ while (shouldRun.get())
                    {
                        var gotInformation = false
                        var info: DownloadInfo? = null

                        info@ while (shouldRun.get())
                        {
                            // A frame with an out-of-range length yields null and the next frame
                            // is read; commands matching no branch below are also skipped without
                            // a report.
                            info = readFuncDownloadInfo(this.dataInputStream!!) ?: continue

                            when (info.command)
                            {
                                "beginUpload" -> {
                                    this.pendingDownloads++;
                                    gotInformation = true
                                    break@info
                                }
                                "transmissionStart" -> {
                                    // Each transmissionStart recreates temp.dl empty, so any
                                    // partial data from an earlier transfer is discarded.
                                    this.tempTransmissionInfo = info
                                    this.tempWriteFile = File("${this.context.filesDir.absolutePath}/temp.dl")

                                    this.tempWriteFile!!.delete()
                                    this.tempWriteFile!!.createNewFile()

                                    gotInformation = true
                                    break@info
                                }
                                "transmissionCancel" -> {
                                    // Removes the partial file but keeps tempTransmissionInfo, so
                                    // a later chunk still appends to a file only after a new
                                    // transmissionStart.
                                    this.pendingDownloads = 0
                                    if (this.tempWriteFile != null)
                                        this.tempWriteFile!!.delete()
                                    gotInformation = true
                                    break@info
                                }
                                "transmissionContinue" -> {
                                    // A chunk body follows the info frame only when info.size is
                                    // positive; otherwise info.data stays as the JSON gave it.
                                    if (info.size > 0) {
                                        info.data = readEncryptedData(this.dataInputStream!!, ivSpec, keySpec)
                                    }

                                    // Example: a 1000-byte transfer gets a 400-byte chunk, leaving
                                    // bytesRemaining 600; a 600-byte chunk then brings it to 0 and
                                    // the file is moved. A chunk with no started transfer or no
                                    // data takes the else branch.
                                    if (!(this.tempTransmissionInfo == null || this.tempWriteFile == null) && info.data?.size ?: 0 > 0) {
                                        this.tempWriteFile!!.appendBytes(info.data!!)

                                        this.tempTransmissionInfo!!.size -= info.data!!.size
                                        info.bytesRemaining = this.tempTransmissionInfo!!.size
                                        info.file = this.tempTransmissionInfo!!.file

                                        if (this.tempTransmissionInfo!!.size == 0L) {
                                            //Move to the downloads folder
                                            val downloadsDir = File("${this.context.filesDir.absolutePath}/downloads")
                                            val targetFile = File("${downloadsDir.absolutePath}/${this.tempTransmissionInfo!!.file}")
                                            // The canonical path must lie inside the downloads
                                            // folder; a file name such as "../x" throws, which
                                            // ends the connection through the catch block.
                                            if (!targetFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator))
                                                throw IOException("Invalid download path")
                                            targetFile.mkdirs()

                                            Files.move(Paths.get(this.tempWriteFile!!.path), Paths.get(targetFile.path), StandardCopyOption.REPLACE_EXISTING)

                                            // Cleared so that a further chunk without a new
                                            // transmissionStart takes the error branch.
                                            this.tempWriteFile = null

                                            if (this.pendingDownloads > 0)
                                                this.pendingDownloads--
                                        }
                                    }
                                    else {
                                        // The client reports a clone marked transmissionCancel,
                                        // then restarts the command loop, skipping the normal
                                        // report below.
                                        this.pendingDownloads = 0;
                                        //This is an error! Stop!

                                        info = info.clone()
                                        info.command = "transmissionCancel"

                                        if (this.downloadCallback != null)
                                            downloadCallback!!(info)

                                        continue@command
                                    }

                                    gotInformation = true
                                    break@info
                                }
                            }
                        }

                        // gotInformation stays false only when the run flag dropped inside the
                        // info loop.
                        if (!gotInformation)
                            continue

                        // All four handled commands reach the download callback;
                        // transmissionContinue also carries bytesRemaining and the file name set
                        // above.
                        if (setOf("beginUpload", "transmissionStart", "transmissionCancel").contains(info!!.command)) {
                            if (this.downloadCallback != null)
                                downloadCallback!!(info)
                        }
                        else if (info.command == "transmissionContinue" && this.downloadCallback != null)
                            this.downloadCallback!!(info)
                    }

                    //Stopped while receiving; leave without waiting for another auth request
                    continue
                }

                // Blocks until performAuthentication queues a request, or disconnect() wakes it.
                // Nothing is sent to the server before then.
                val message = commandQueue.take()
                // An empty wake-up message from disconnect() finds the flag false and ends the
                // loop without sending anything.
                if (!shouldRun.get())
                    break
                // version and mpkgVersion default to the TransferService constants, so only user
                // and display fields are filled here.
                val authMessage = EncAuthRequest()

                authMessage.pin = message.pin
                authMessage.name = deviceNameData
                authMessage.deviceUserName = message.deviceUserName
                authMessage.appVersion = message.appVersion

                val res = Util.getDisplayResolution(this.context)

                authMessage.displayWidth = res.x
                authMessage.displayHeight = res.y

                sendEncryptedGSONObject(this.dataOutputStream!!, authMessage, ivSpec, keySpec)

                // A response with an out-of-range length gives null, the !! throws, and the catch
                // reports "autherror" because authPending is still set.
                val authResponse = readFuncEncAuthResp(this.dataInputStream!!)!!

                // Any other status leaves the flag false; the loop then waits for another queued
                // request on the same connection.
                if (authResponse.status == "AuthOK")
                    authStatus.set(true)

                authPending = false

                if (message.authCallback != null)
                    message.authCallback!!(authStatus.get(), authResponse.status, pubKeyBlob)
            }
        }
        catch (e: Exception) {
            // Socket exceptions, such as those raised by disconnect() closing the socket, are
            // logged as a closed connection; both kinds go through the same cleanup.
            if (e !is SocketException)
            {
                Util.log("Connection error: " + e.javaClass.name + ": " + e.message)
            } else {
                Util.log("Connection closed: " + e.javaClass.name + ": " + e.message)
            }

            try {
                // If the socket never opened, the null streams throw here and the rest is skipped;
                // temp.dl is removed again below.
                this.dataInputStream!!.close()
                this.dataOutputStream!!.close()

                if (this.tempWriteFile != null)
                {
                    this.tempWriteFile!!.delete()
                    this.tempWriteFile = null
                }
            }
            catch (ignored: Exception) {

            }
        }

        // Reached after a normal loop exit and after an exception alike, so these resets and
        // callbacks happen once per connector.
        this.pendingDownloads = 0

        shouldRun.set(false)
        this.authStatus.set(false)

        //Report how the connection ended.
        this.failureCallback(if (authPending) "autherror" else "disconnected")

        try {
            // Deleting by path removes temp.dl even when tempWriteFile was already cleared, so no
            // partial transfer outlives the connection.
            val path = this.context.filesDir.absolutePath + "/temp.dl"
            val f = File(path)
            f.delete()
        }
        catch (e: Exception)
        {
            //No file to delete.
        }

        // The disconnect callback runs last, after the failure callback has reported why the
        // connection ended.
        if (this.disconnectCallback != null)
            this.disconnectCallback!!(this.serverInfo)
    }

    /**
     * Gson serialises these fields by name into the encrypted auth request.
     */
    private class EncAuthRequest
    {
        var pin = ""
        var name = ""
        var deviceUserName = ""
        var version = TransferService.CONNECTION_PROTOCOL_VERSION
        var mpkgVersion = TransferService.MPKG_SUPPORT_VERSION
        var appVersion = ""
        var displayWidth = 0
        var displayHeight = 0
    }

    /**
     * Only the status string is read; "AuthOK" marks success.
     */
    private class EncAuthResponse
    {
        var status = ""
    }

    /**
     * One authentication request for the connector queue; disconnect() also queues an empty
     * instance, with no callback, only to wake the connector.
     */
    class ConnectorMessage
    {
        var pin = ""
        var deviceUserName = ""
        var appVersion = ""
        var authCallback: ((Boolean, String, RSAPublicKeyHelper) -> Unit)? = null
    }
}
