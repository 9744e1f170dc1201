/*
 * Captures the device's audio output through an android Visualizer and turns each FFT frame into
 * 64 band levels between 0 and 1. startAudioListener configures the visualizer for FFT capture
 * only, and stopAudioListener releases it. onFftDataCapture computes the levels into result64 and
 * hands that same array to the listener on every frame. A listener must be set before capture
 * starts.
 */
package io.wallpaperengine.weutil

import android.media.audiofx.Visualizer
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.min

class AudioRecorder: Visualizer.OnDataCaptureListener {
    // Data storage
    private var mWaveBuffer: ByteArray? = null
    private var mFftBuffer: ByteArray? = null
    /**
     * This array is reused for every frame, so a listener that keeps values must copy them.
     */
    private lateinit var result64: FloatArray
    private var mDataCaptureSize = 0

    // Listener
    private var listener: Listener? = null

    // Visualizer
    private var visualizer: Visualizer? = null
    private var mAudioRecordState = false

    // Constexpr
    val SAMPLING_RATE = 44100


    init {
        result64 = FloatArray(64)
        for (i in 0 until 64)
            result64[i] = 0f
    }

    fun getListener(): Listener? {
        return listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun startAudioListener() {
        if (mAudioRecordState) return
        mAudioRecordState = false
        try {
            // Session 0 attaches to the global output mix. Any RuntimeException here, such as a
            // missing audio permission, is swallowed and leaves mAudioRecordState false.
            val myVisualizer = Visualizer(0)

            //Visualizer config
            myVisualizer.enabled = false
            // With 512 bytes, the FFT data holds real/imaginary byte pairs; the loop below reads
            // bytes 4 through 131.
            myVisualizer.captureSize = 512
            try {
                myVisualizer.scalingMode = Visualizer.SCALING_MODE_NORMALIZED
            } catch (e: NoSuchMethodError) {
                // scaling mode is not available on every platform version
            }
            myVisualizer.measurementMode = Visualizer.MEASUREMENT_MODE_NONE
            myVisualizer.setDataCaptureListener(
                this,
                Visualizer.getMaxCaptureRate(), false, true
            )

            // Capture
            val capturedSize = myVisualizer.captureSize
            mWaveBuffer = ByteArray(capturedSize)
            mFftBuffer = ByteArray(capturedSize)
            mDataCaptureSize = capturedSize

            // Done
            visualizer = myVisualizer
            myVisualizer.enabled = true
            mAudioRecordState = true
        } catch (ignored: RuntimeException) { }
    }

    /**
     * Only acts if startAudioListener succeeded.
     */
    fun stopAudioListener() {
        if (mAudioRecordState) {
            mAudioRecordState = false
            visualizer?.enabled = false
            visualizer!!.release()
            mAudioRecordState = false
            visualizer = null
            mWaveBuffer = null
            mFftBuffer = null
        }
    }

    override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
        if (mWaveBuffer != null && waveform != null && waveform.size == mWaveBuffer!!.size)
            System.arraycopy(waveform, 0, mWaveBuffer, 0, waveform.size)
    }

    override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
        if (fft == null) return
        for (index in 0 until 64) {
            // skip the first two complex bins (DC and lowest frequency)
            val fftIndex = (index + 2) * 2
            // Magnitude squared of one bin. For example, index 0 reads bytes 4 and 5; re 3 and im
            // 4 give 25, and log10(25)*0.35 ≈ 0.49.
            val mag = fft[fftIndex] * fft[fftIndex] + fft[fftIndex + 1] * fft[fftIndex + 1]
            val db =  if (mag > 0) log10(mag.toDouble()).toFloat() * 0.35f else 0f
            // The weight rises from 2-e^0.5 ≈ 0.35 at index 0 to 2-e^-0.5 ≈ 1.39 at index 63,
            // which damps low bands and boosts high ones.
            val weightedDb = (2.0 - exp((1-(index / 63f))*1.0 - 0.5)).toFloat() * db
            result64[index] = min(1f, weightedDb)
        }
        listener!!.onAudioData(result64)
    }

    interface Listener {
        fun onAudioData(fft: FloatArray)
    }
}
