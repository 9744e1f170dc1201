package io.wallpaperengine.weutil

import android.content.Context
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.wallpaperengine.wedata.Property
import io.wallpaperengine.weviews.WallpaperControls
import kotlin.math.abs

/**
 *
 * Class used to link mobile parallax with the wallpaper controls
 *
 * How it works:
 * 1. Call linkWallpaper() to associate live wallpaper controls
 * 2. After onOffsetsChanges(), redraw the wallpaper as necessary
 * 3. After applyProperties(), redraw the wallpaper as necessary
 * 4. After every pause(), stop sensors
 * 5. After every resume(), start sensors
 */
class ParallaxController(val context: Context): SensorEventListener {

    /** Storing wallpaper controls to send parallax values **/
    private var wallpaperControls: WallpaperControls? = null

    /** Mobile parallax mode **/
    private var parallaxMode: Int = 0

    /** Mobile parallax strength **/
    private var parallaxStrength: Float = 1.0f

    /** Whether motion response (force and gravity input) is enabled **/
    private var supportsForceInput: Boolean = false

    /** System Sensor Manager instance **/
    private lateinit var sensorManager: SensorManager

    /** Last scroll offset received by ParallaxController **/
    private var lastScrollOffset: Float = 0.0f

    /**
     * Link wallpaper controls with the parallax controller
     *
     * We reset the controller state and prepare the sensor manager
     *
     * @param wallpaperControls Live wallpaper controls
     */
    fun linkWallpaper(wallpaperControls: WallpaperControls) {
        // Clear controller
        supportsForceInput = false
        // Mode 0 does not start sensors until applyProperties sets a different mode.
        parallaxMode = 0

        // Get sensormanager
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The controls are linked last, after the sensor manager exists.
        this.wallpaperControls = wallpaperControls
    }

    /**
     * Apply properties to the parallax controller
     *
     * @param properties Wallpaper Properties Hash
     */
    fun applyProperties(properties: HashMap<String, Property>?) {
        // In case properties are null, don't work on the ParallaxController
        if(properties == null)
            // With null properties the previous mode, strength and sensor registration are all
            // kept unchanged.
            return

        // Should we start the sensors at the end of this function
        var startSensors = parallaxMode == 1 || parallaxMode == 3

        /** If mobileparallax is specified **/
        if(properties.containsKey("mobileparallax")){
            // Get mobile parallax property
            val mobileParallax = properties["mobileparallax"]!!

            // If sensor mode is used, prepare sensors for usage
            val truncMode = Util.anyToInt(mobileParallax.value, 0)
            // A property in the map overrides the earlier decision, which was based on the
            // previous mode; modes 1 and 3 are the sensor-driven ones.
            startSensors = truncMode == 1 || truncMode == 3

            // Set parallax mode
            parallaxMode = truncMode

            // Reset parallax if we changed from sensor to scroll mode
            // Or we have static parallax
            if(parallaxMode == 0 || parallaxMode == 2) {
                // Centres the parallax so an offset left over from sensor or scroll input does not
                // stay on screen.
                wallpaperControls?.sendNormalizedParallaxOffset(null, VecUtil.PARALLAX_MAX_DIST, 1.0f)
            }
        }

        /** If mobileparallaxstrength is specified **/
        if(properties.containsKey("mobileparallaxstrength")){
            // Get mobile strength property
            val mobileParallaxStrength = properties["mobileparallaxstrength"]!!

            // Get parallax strength specified. Defaults to 100.0f
            parallaxStrength = Util.anyToFloat(mobileParallaxStrength.value, 100.0f) * 0.01f
        }

        /** If mobilemotionresponse is specified **/
        if(properties.containsKey("mobilemotionresponse")){
            // Get motion response property
            val motionResponse = properties["mobilemotionresponse"]!!

            // Get whether motion response is enabled. Defaults to false
            supportsForceInput = Util.anyToBoolean(motionResponse.value, false)
        }

        // If we set it as parallax mode
        if(startSensors) {
            // Register sensors to receive value changes, dropping first any that the new
            // properties no longer ask for, such as motion response
            stopSensors()
            startSensors()
        } else {
            // Unregister sensors to stop receiving value changes
            stopSensors()
        }

        // Repeat last scroll offset input (reinitialize parallax offset)
        repeatLastInput()
    }

    /**
     * Default lifecycle method for pausing the parallax controller
     */
    fun pause() {
        // Always stop sensors during a pause
        stopSensors()
    }

    /**
     * Default lifecycle method for resuming the parallax controller
     */
    fun resume() {
        // Do we have to resume operations
        val resume = parallaxMode == 1 || parallaxMode == 3

        // If sensor mode is used, prepare sensors for usage
        if(resume)
            // Sensors are not restarted for modes 0 and 2, so a resume never registers listeners
            // that applyProperties had stopped.
            startSensors()
    }

    /**
     * Activity listener function to receive last scroll offset
     *
     * @param xOffset Scroll offset
     */
    fun onOffsetsChanged(xOffset: Float) {
        // Write last offset
        lastScrollOffset = xOffset

        // Only mode 2 follows the launcher scroll; modes 1 and 3 are driven by the gyroscope in
        // onSensorChanged, and mode 0 keeps the centred offset sent by applyProperties.
        if(parallaxMode == 2) {
            // The formula maps scroll 0..1 onto +1..-1, so with strength 1.0 a scroll of 0.25
            // sends x = 0.5 and the middle page (0.5) sends 0.
            // Pass parallax offset with the previous info
            wallpaperControls?.sendNormalizedParallaxOffset(
                PointF((xOffset * -2.0f + 1.0f) * parallaxStrength, 0.0f),
                0.0f,
                1.0f
            )
        }
    }

    /**
     * Repeat the last scroll received on the parallax controller with onOffsetsChanges()
     */
    fun repeatLastInput() {
        // Re-sends the stored offset so a change of mode or strength takes effect without waiting
        // for a new scroll.
        onOffsetsChanged(lastScrollOffset)
    }

    /**
     * Register newly required sensors to receive sensor value changes
     */
    private fun startSensors() {
        // sensorManager is lateinit, so linkWallpaper must run before any start, stop, pause or
        // resume, otherwise this throws.
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        // Register gyroscope if possible
        if(gyro != null) {
            // Register gyroscope listener as normal
            sensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_UI)
        }

        // If motion response is enabled, set that up too
        if(supportsForceInput)
            // Motion sensors are registered only together with the gyroscope, so force and gravity
            // input need mode 1 or 3 as well as motion response.
            startAccel()
    }

    private fun startAccel() {
        val linearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

        // Set up linear acceleration sensor if possible
        if(linearAccel != null) {
            // Register linear acceleration listener as normal
            sensorManager.registerListener(this, linearAccel, SensorManager.SENSOR_DELAY_UI)
        }

        val gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)

        // Set up gravity sensor if possible
        if(gravity != null) {
            // Register gravity listener as normal
            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Unregister all sensors to stop sensor value changes
     */
    private fun stopSensors() {
        // Removes every sensor registered by this listener, so switching modes never leaves the
        // accelerometer or gravity sensor running.
        sensorManager.unregisterListener(this)
    }

    /**
     * Mode is checked again here because events already queued can still arrive after the mode
     * changes.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // Do we have to work here
        if(parallaxMode == 1 || parallaxMode == 3) {
            // Handle sensor events
            when(event.sensor.type){
                // Update parallax data based on gyroscope data
                Sensor.TYPE_GYROSCOPE -> {
                    // Do not set the z axis
                    if (event.values.size < 2)
                        // Gyroscope events with fewer than two values are dropped, because both
                        // the x and y axes are read below.
                        return

                    // Sensitivity grows with strength: the default strength 1.0 gives 0.225 per
                    // rad/s, and strength 0 still leaves 0.1.
                    val mult = .1f + parallaxStrength * .125f
                    // Send gyroscope updates
                    wallpaperControls?.sendNormalizedParallaxOffset(
                        PointF(
                            event.values[1] * mult,
                            -event.values[0] * mult
                        ),
                        VecUtil.PARALLAX_MAX_DIST,
                        0.01f + parallaxStrength * .05f
                    )
                }

                // Send linear acceleration to the wallpaper controls
                Sensor.TYPE_LINEAR_ACCELERATION -> {
                    // Readings under 0.01 in magnitude are zeroed so that sensor noise at rest is
                    // not sent as a force.
                    val values = event.values.map {
                        if(abs(it) < 0.01f)
                            return@map 0.0f
                        else
                            return@map it
                    }
                    // Only x and y are forwarded; any z acceleration is ignored.
                    wallpaperControls?.sendForceInput(PointF(values[0], values[1]))
                }

                // Send gravity to the wallpaper controls
                Sensor.TYPE_GRAVITY -> {
                    // Gravity is read as three values, so this assumes the sensor always reports
                    // x, y and z.
                    wallpaperControls?.sendGravityInput(event.values[0], event.values[1], event.values[2])
                }

                // Ignore other sensors like accelerometer inputs
                else -> return
            }
        }
    }

    /**
     * Ignore sensor accuracy changes
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { }
}
