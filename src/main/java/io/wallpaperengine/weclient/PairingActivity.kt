/*
 * Pairs the phone with a PC passed in from the previous screen by sending a four-digit PIN through
 * a bound TransferService. Each resume binds the service. Once it connects, pairing starts for the
 * PC, and the activity either resends a PIN stored from an earlier pairing or focuses the PIN
 * field so that typing four characters sends one. While resumed, a Wi-Fi check repeats every three
 * seconds. Each send arms a 3 s error hint and a 15 s give-up, and the service reply cancels both.
 * On success the reply stores the pairing and opens BrowseActivity; on failure it drops the
 * pairing and asks again.
 */
package io.wallpaperengine.weclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import io.wallpaperengine.wedata.PairedServer
import io.wallpaperengine.weutil.DeviceItem
import io.wallpaperengine.weutil.Util
import java.io.Serializable

class PairingActivity : AppCompatActivity() {

    companion object{
        /**
         * Result code for leaving without a pairing, set with either a "dialogText" or an "error"
         * extra depending on which path ended the screen.
         */
        const val RESULT_CONNECTION_FAILED = 10
    }

    private lateinit var transferService: TransferService
    /**
     * Gates the pairing status callback and transmitPin; it is cleared on pause, so replies and
     * PIN sends after that are ignored.
     */
    private var serviceBound = false
    var computer: DeviceItem? = null
    var pinView: TextView? = null
    private lateinit var handler: Handler
    private var checkWifiContinuously: Runnable? = null

    private val transferConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to TransferService, cast the IBinder and get the TransferService instance.
            val binder = service as TransferService.LocalBinder
            transferService = binder.getService()
            serviceBound = true

            // Pairing restarts on every bind, so each resume begins it again; only the "autherror"
            // status is acted on, and only while still bound.
            val myUUID = Util.getWEUUID(this@PairingActivity);
            transferService.beginPairing(computer!!, myUUID) { status ->
                runOnUiThread {
                    if (serviceBound)
                        when (status) {
                            "autherror" ->
                            {
                                failConnection()
                            }
                        }
                }
            }

            // A stored PIN is sent from here, which relies on serviceBound having been set to true
            // just above.
            onServiceBound()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            performServiceDisconnected()
        }

        // Also called from onPause, because unbinding on its own does not run
        // onServiceDisconnected, which only fires when the service's process goes away.
        fun performServiceDisconnected(){
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)

        val rootView: View = findViewById(R.id.root)
        Util.applyEdgeToEdgeInsets(this, rootView, 7)

        title = getString(R.string.pair_with_pc)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        pinView = findViewById(R.id.pvPC)
        pinView!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field itself, trimmed at both ends, so " 1234 " is sent as "1234";
                // clearing the field after a failed attempt leaves zero characters and sends
                // nothing.
                val text = pinView!!.text.trim().toString()
                if (text.length == 4)
                    transmitPin(text)
            }

        })

        // Saved state wins over the intent extra, so a recreated screen keeps the same PC; if
        // neither holds a value, the cast below throws.
        var computerIn: Serializable? = null
        if (savedInstanceState != null) {
            computerIn = savedInstanceState.getSerializable("computer")
        } else {
            computerIn = intent.getSerializableExtra("computer")
        }
        computer = computerIn as DeviceItem

        val tvName = findViewById<TextView>(R.id.tvName)
        val tvIP = findViewById<TextView>(R.id.tvIP)
        tvName.text = computer?.deviceName
        tvIP.text = computer?.deviceIP

        handler = Handler(mainLooper)
        // Reposts itself every 3000 ms while Wi-Fi or tethering is on; the first check that finds
        // neither finishes the activity without setting a result.
        checkWifiContinuously = Runnable {
            if(Util.checkWifiOnAndConnected(this) || Util.checkWifiTetheringON(this)){
                handler.postDelayed(checkWifiContinuously!!, 3000L)
                return@Runnable
            }
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Bind to TransferService
        Intent(this, TransferService::class.java).also { intent ->
            bindService(intent, transferConnection, Context.BIND_AUTO_CREATE)
        }
        // Runs the check at once rather than after a delay, so resuming without Wi-Fi closes the
        // screen straight away.
        checkWifiContinuously!!.run()
    }

    override fun onPause() {
        handler.removeCallbacks(checkWifiContinuously!!)
        unbindService(transferConnection)
        transferConnection.performServiceDisconnected()
        super.onPause()
    }

    override fun onStop() {
        handler.removeCallbacks(checkWifiContinuously!!)
        // The PIN timeouts are cleared only here and when a reply arrives, so they can still fire
        // while the activity is paused but visible.
        clearTimeouts()
        super.onStop()
    }

    private val showErrorHint = Runnable {
        findViewById<View>(R.id.tvErrorHint).visibility = View.VISIBLE
    }

    /**
     * Posted 15 s after a PIN is sent; the message shown by the caller differs for a PC that was
     * entered manually.
     */
    private val cancelAndShowWarning = Runnable {
        val intent = Intent()
        intent.putExtra("dialogText", getString(if (computer?.isManual == true) R.string.pair_with_pc_connection_error_manual else R.string.pair_with_pc_connection_error))
        setResult(RESULT_CONNECTION_FAILED, intent)
        finish()
    }

    private fun clearTimeouts() {
        handler.removeCallbacks(showErrorHint)
        handler.removeCallbacks(cancelAndShowWarning)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("computer", computer)
    }

    /**
     * A stored pairing that the server rejected is deleted and the activity recreated, which
     * rebinds, finds no stored PIN and asks the user for one; with nothing stored, the screen ends
     * with an "error" result.
     */
    private fun failConnection(){
        if(computer != null){

            val map = Util.readPairings(this)
            if(map[computer!!.deviceGuid] != null){
                map.remove(computer!!.deviceGuid)
                Util.storePairings(this, map)
                recreate()
                return
            }
        }
        val intent = Intent()
        intent.putExtra("error", getString(R.string.pair_with_pc_connection_failed))
        setResult(RESULT_CONNECTION_FAILED, intent)
        finish()
    }

    private fun onServiceBound(){
        var map = Util.readPairings(this)
        var pairedServer = map[computer!!.deviceGuid]
        if(pairedServer != null){
            transmitPin(pairedServer.pin)
            return
        }
        pinView!!.requestFocus()
        showTheFuckingKeyboardYouPieceOfShit()
    }

    private fun transmitPin(pin: String){
        // When the service is not bound yet, the PIN is dropped and the field stays hidden-free,
        // so a PIN typed too early has no effect.
        if(serviceBound){
            findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
            pinView!!.visibility = View.GONE

            // Connection failure timeouts
            handler.postDelayed(showErrorHint, 3000)
            handler.postDelayed(cancelAndShowWarning, 15000)

            val now = System.currentTimeMillis()
            transferService.sendPin(pin, this){ success, status, rsaPublicKeyHelper ->
                // Keep the loading state for at least 1s
                val elapsed = System.currentTimeMillis() - now;
                if(elapsed < 1000){
                    Thread.sleep(1000 - elapsed);
                }
                runOnUiThread{
                    // Removes every pending copy of both timeout runnables, whichever send posted
                    // them.
                    clearTimeouts()
                    if(success){
                        // Store the pairing for future authentication
                        val map = Util.readPairings(this)
                        val pairedServer = PairedServer()
                        pairedServer.pin = pin
                        // Must be non-null whenever success is true, or this line throws.
                        pairedServer.publicKeyBlob = rsaPublicKeyHelper!!
                        map[computer!!.deviceGuid] = pairedServer
                        Util.storePairings(this, map)

                        goToHomeScreen(computer!!.deviceName)
                    }
                    else{
                        // Drop the stored pairing for this PC
                        val map = Util.readPairings(this)
                        map.remove(computer!!.deviceGuid)
                        Util.storePairings(this, map)

                        pinView!!.visibility = View.VISIBLE
                        findViewById<View>(R.id.loadingPanel).visibility = View.GONE

                        // Show the error SnackBar
                        var errorText = getString(R.string.pair_with_pc_pin_wrong)
                        // Only "AuthFailedVersion" gets its own text; any other failure status
                        // shows the wrong-PIN message.
                        if(status == "AuthFailedVersion")
                            errorText = getString(R.string.pair_with_pc_version_wrong)
                        Snackbar.make(
                            findViewById(R.id.flPC),
                            errorText,
                            Snackbar.LENGTH_LONG
                        ).show()

                        // Reset text and focus
                        pinView!!.text = ""
                        pinView!!.requestFocus()
                        showTheFuckingKeyboardYouPieceOfShit()
                    }
                }
            }
        }
    }


    private fun goToHomeScreen(pcName: String?){
        val intent = Intent(this, BrowseActivity::class.java)
        // Return to an existing BrowseActivity, closing the activities above it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The PC name is passed as the "connectionSuccess" extra; this activity does not finish
        // itself here.
        intent.putExtra("connectionSuccess", pcName)
        startActivity(intent)
    }

    private fun showTheFuckingKeyboardYouPieceOfShit(){
        // This is needed so the keyboard really shows up (yes, you read that right)
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(pinView!!, 0)
    }

}
