/*
 * Records a video with microphone audio from a camera2 device into an MP4 file and returns the
 * file path as the activity result. Once the preview surface exists, the code opens the camera and
 * builds one capture session that feeds both the preview surface and a persistent recorder input
 * surface. Until recording starts, the session runs a preview-only repeating request. Start
 * switches the session to a record request and starts the MediaRecorder; stop (by button, by
 * onPause, or when the chronometer reaches the duration) stops it, calls syncAudioVideo and
 * returns "path" with RESULT_OK, while failures return RESULT_CANCELED with an "exception" extra.
 * The isStartRecording and isResetCamera flags are shared by touch handlers, coroutines and
 * lifecycle callbacks so that recording and camera switching do not overlap.
 */
package cn.raltalin.light.media

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class VideoRecorderActivity : AppCompatActivity() {
    /**
     * Requested size from the "width" and "height" extras, 1024x768 by default; createRecorder
     * passes it to getRecordSize to pick the actual recording size.
     */
    private lateinit var outputSize: VideoCamera.SmartSize
    private lateinit var cameraId: String
    private lateinit var previewSurface: AutoFitSurfaceView
    private lateinit var start: ImageButton
    private lateinit var stop: ImageButton
    private lateinit var shift: ImageButton
    private lateinit var chronometer: Chronometer
    private lateinit var chronometerImage: ImageView
    /**
     * Set before any recorder is created, because createRecorder writes to it; after stopping it
     * is replaced by the path syncAudioVideo returns.
     */
    private lateinit var outputFileName: String
    /**
     * Persistent MediaCodec input surface; initializeSession replaces it, so after each camera
     * switch it refers to a new surface.
     */
    private lateinit var recorderSurface: Surface
    private lateinit var camera: CameraDevice

    /**
     * Session configured with both the preview surface and recorderSurface, so switching between
     * preview and recording needs only a new repeating request, not a new session.
     */
    lateinit var session: CameraCaptureSession

    /**
     * True only while resetCamera runs; the start and stop handlers return early while it is set.
     */
    var isResetCamera: Boolean = false
    var isStartRecording = false

    /**
     * Wall-clock time at which start was pressed; the stop handler uses it to enforce
     * MIN_REQUIRED_RECORDING_TIME_MILLIS.
     */
    var recordingStartMillis: Long = 0

    private var cameraFacing = CameraCharacteristics.LENS_FACING_BACK

    /**
     * Defaults overridden by the "bitrate", "duration" and "fps" extras; outputDuration is in
     * seconds and is compared with the chronometer's elapsed seconds.
     */
    private var outputBitRate = 3_000_000
    private var outputDuration = 90
    private var outputFps = 30


    val helper = VideoCamera()

    /**
     * Built on first access with whatever recorderSurface holds at that moment; the start handler
     * is the first place that normally reads it.
     */
    private val recorder: MediaRecorder by lazy { createRecorder(recorderSurface) }

    private val cameraManager: CameraManager by lazy {
        applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Camera open callbacks, session callbacks and repeating requests are all delivered on this
     * thread's looper; it starts at construction and is quit in onDestroy.
     */
    private val cameraThread: HandlerThread = HandlerThread("CameraThread").apply { start() }
    val cameraHandler: Handler = Handler(cameraThread.looper)

    /**
     * Built once from the session current at first use: TEMPLATE_RECORD targeting both surfaces,
     * with the auto-exposure frame rate pinned to a single value, so fps 30 gives Range(30, 30).
     */
    private val recordRequest: CaptureRequest by lazy {
        Logger.d(TAG, "create record request")
        session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            Logger.d(TAG, "add record target")
            addTarget(previewSurface.holder.surface)
            addTarget(recorderSurface)
            set(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                Range(
                    intent.getIntExtra("fps", outputFps),
                    intent.getIntExtra("fps", outputFps)
                )
            )
        }.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "create videoRecorder activity")
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the window feature request is
        // rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_recorder)
        initializeParams()

        // Opening the camera waits for this callback, because the capture session needs the
        // preview's Surface to exist.
        previewSurface.holder.addCallback(object : SurfaceHolder.Callback {
            private val activity = this@VideoRecorderActivity

            override fun surfaceCreated(holder: SurfaceHolder) {
                Logger.d(TAG, "surface created")
                val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val previewSize = helper.getPreviewSize(cameraManager, windowManager, cameraId)
                previewSurface.setAspectRatio(previewSize.width, previewSize.height)
                // Posting defers camera setup until after the view has been laid out with the new
                // aspect ratio.
                previewSurface.post { activity.initializeCamera() }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
    }

    /**
     * Binds the views, selects the back camera, creates the output file path and reads the intent
     * extras; it must run before the surface callback fires, since that callback uses cameraId.
     */
    private fun initializeParams() {
        Logger.d(TAG, "initialize params")
        previewSurface = findViewById(R.id.surfaceView)
        start = findViewById(R.id.start)
        stop = findViewById(R.id.stop)
        shift = findViewById(R.id.shift)
        chronometer = findViewById(R.id.chronometer)
        chronometerImage = findViewById(R.id.chronometerImage)

        cameraId = helper.getCameraId(this, cameraFacing)
        outputFileName = FileUtil.generateVideoFile(this).absolutePath

        outputDuration = intent.getIntExtra("duration", outputDuration)
        outputBitRate = intent.getIntExtra("bitrate", outputBitRate)

        outputSize = VideoCamera.SmartSize(
            intent.getIntExtra("width", 1024),
            intent.getIntExtra("height", 768)
        )

        // Acts on ACTION_DOWN only; returning true consumes the whole gesture, so the button's own
        // click handling never runs.
        shift.setOnTouchListener { _: View, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                lifecycleScope.launch(Dispatchers.Main) {
                    resetCamera()
                }
            }
            true
        }

        Logger.d(TAG, "cameraId - $cameraId")
        Logger.d(TAG, "long - ${outputSize.long}")
    }

    /**
     * Switches between the front and back cameras. It does nothing while a switch is already
     * running or while recording, because the recorder is bound to the current recorderSurface.
     */
    suspend fun resetCamera() {
        if (isResetCamera) {
            Logger.d(TAG, "camera status resetIng")
            return
        } else if (isStartRecording) {
            Logger.d(TAG, "record is starting")
            return
        }

        Logger.d(TAG, "shift camera - $cameraFacing")
        isResetCamera = true
        // BACK becomes FRONT, and any other value becomes BACK.
        cameraFacing =
            if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        cameraId = helper.getCameraId(this, cameraFacing)
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val previewSize = helper.getPreviewSize(cameraManager, windowManager, cameraId)
        previewSurface.setAspectRatio(previewSize.width, previewSize.height)
        // The old camera is closed and its recorder surface released before initializeSession
        // opens the other camera and creates a fresh surface.
        camera.close()
        recorderSurface.release()
        initializeSession()
        isResetCamera = false
    }

    /**
     * Suspends in openCamera and in createCaptureSession, whose callbacks arrive on cameraHandler,
     * then resumes on the caller's dispatcher. The repeating request targets only the preview, so
     * the recorder surface receives no frames until recording starts.
     */
    private suspend fun initializeSession() {
        camera = openCamera(cameraManager, cameraId, cameraHandler)
        recorderSurface = initializeRecorderSurface()
        val targets = listOf(previewSurface.holder.surface, recorderSurface)

        session = createCaptureSession(camera, targets, cameraHandler)

        val captureRequest = session.device.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply { addTarget(previewSurface.holder.surface) }.build()

        session.setRepeatingRequest(captureRequest, null, cameraHandler)
    }

    private fun initializeRecorderSurface(): Surface {
        Logger.d(TAG, "create recorder surface")
        // prepare() on a recorder bound to the persistent surface sets up that surface with the
        // recorder's size and format before the camera session uses it; this sizing recorder is
        // then released and only the surface is kept.
        val surface = MediaCodec.createPersistentInputSurface()
        val sizingRecorder = createRecorder(surface)
        sizingRecorder.prepare()
        sizingRecorder.release()
        return surface
    }

    /**
     * Runs on the main thread after the surface has been created. The start and stop listeners are
     * attached only after initializeSession returns, so they never touch an uninitialized session.
     */
    private fun initializeCamera() = lifecycleScope.launch(Dispatchers.Main) {
        Logger.d(TAG, "initialize camera")
        // Open the selected camera
        initializeSession()

        val activity = this@VideoRecorderActivity
        start.setOnTouchListener { _: View, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Runs on the IO dispatcher. The guards make a second press while recording, or a
                // press during a camera switch, do nothing.
                lifecycleScope.launch(Dispatchers.IO) {
                    if (isStartRecording) {
                        Logger.d(TAG, "record is no start")
                        return@launch
                    } else if (isResetCamera) {
                        Logger.d(TAG, "camera status resetIng")
                        return@launch
                    }
                    isStartRecording = true
                    Logger.d(TAG, "start recorder")
                    // Frames start flowing into recorderSurface before the recorder is prepared
                    // and started.
                    session.setRepeatingRequest(recordRequest, null, cameraHandler)
                    recordingStartMillis = System.currentTimeMillis()
                    try {
                        recorder.setOnErrorListener { _, what, extra ->
                            Logger.d(TAG, "recorder error, what: $what extra: $extra")
                        }
                        recorder.prepare()
                        recorder.start()
                    } catch (e: Exception) {
                        val intent = Intent()
                        intent.putExtra("exception", e)
                        setResult(RESULT_CANCELED, intent)
                        Logger.e(TAG, e)
                        activity.finish()
                        isStartRecording = false
                        return@launch
                    }
                    // The chronometer updates views, so it is started on the UI thread.
                    activity.runOnUiThread { activity.startChronometer() }
                }
            }
            true
        }
        stop.setOnTouchListener { _: View, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                lifecycleScope.launch(Dispatchers.IO) {
                    if (isResetCamera) {
                        Logger.d(TAG, "camera status resetIng")
                        return@launch
                    }
                    // If stop is pressed 1200 ms after start, this waits 1800 ms first. If
                    // recording never started, elapsed time is measured from 0, so there is no
                    // wait and stopRecorder returns early.
                    val elapsedTimeMillis = System.currentTimeMillis() - recordingStartMillis
                    if (elapsedTimeMillis < MIN_REQUIRED_RECORDING_TIME_MILLIS) {
                        val waitTime = MIN_REQUIRED_RECORDING_TIME_MILLIS - elapsedTimeMillis
                        delay(waitTime)
                    }
                    stopRecorder()
                }
            }
            true
        }
    }

    /**
     * Called from the stop handler and from onPause. Clearing isStartRecording first makes any
     * later call return early.
     */
    fun stopRecorder() {
        if (!isStartRecording) {
            Logger.d(TAG, "record is no start")
            return
        }
        isStartRecording = false
        Logger.d(TAG, "stop recorder")
        try {
            recorder.stop()
        } catch (e: Exception) {
            val intent = Intent()
            intent.putExtra("exception", e)
            setResult(RESULT_CANCELED, intent)
            Logger.e(TAG, e)
            finish()
            return
        }
        // The path returned by syncAudioVideo replaces outputFileName and is what the caller
        // receives as "path".
        outputFileName = helper.syncAudioVideo(this, outputFileName)
        runOnUiThread { stopChronometer() }
        val intent = Intent()
        intent.putExtra("path", outputFileName)
        setResult(RESULT_OK, intent)
        this.finish()
    }

    /**
     * Turns the callback-based openCamera into a suspend call. The isActive checks keep a callback
     * that arrives after cancellation from resuming the continuation.
     */
    private suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {

            override fun onOpened(device: CameraDevice) {
                try {
                    if (cont.isActive) cont.resume(device)
                } catch (e: CameraAccessException) {
                    val intent = Intent()
                    intent.putExtra("exception", e.message)
                    setResult(RESULT_CANCELED, intent)
                    Logger.e(TAG, e)
                    finish()
                }
            }

            // On disconnection the device is closed and the activity finishes without resuming the
            // continuation.
            override fun onDisconnected(device: CameraDevice) {
                device.close()
                finish()
            }

            override fun onError(device: CameraDevice, error: Int) {
                // The helper turns the error code into an exception, which then propagates to the
                // caller of openCamera.
                val exc = helper.formatOpenCameraError(cameraId, error)
                Logger.e(TAG, exc)
                if (cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * MediaRecorder requires this order: sources before the output format, and the format before
     * the file, encoders and size. The orientation hint is 90 for the back camera and 270
     * otherwise.
     */
    private fun createRecorder(surface: Surface): MediaRecorder {
        val mediaRecorder = MediaRecorder()
        Logger.d(TAG, "create recorder")

        mediaRecorder.apply {
            setOrientationHint(if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) 90 else 270)
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(outputFileName)
            setVideoEncodingBitRate(outputBitRate)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)

            // Set output video size
            val recordSize =
                helper.getRecordSize(cameraManager, cameraId, outputSize)
            // The size comes from getRecordSize, not directly from outputSize, so it can differ
            // from the requested width and height.
            setVideoSize(recordSize.width, recordSize.height)
            Logger.d(TAG, "video size ${recordSize.width} ${recordSize.height}")
            // Set output frame rate
            setVideoFrameRate(intent.getIntExtra("fps", outputFps))
            // The recorder reads frames from the given persistent surface instead of creating its
            // own.
            setInputSurface(surface)
        }
        Logger.d(TAG, "create recorder success")
        return mediaRecorder
    }


    /**
     * Creates a [CameraCaptureSession] and returns the configured session (as the result of the
     * suspend coroutine)
     */
    private suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler? = null
    ): CameraCaptureSession = suspendCoroutine { cont ->
        device.createCaptureSession(
            targets,
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // A failure is passed to the caller as a RuntimeException naming the camera
                    // id.
                    val exc = RuntimeException("Camera ${device.id} session configuration failed")
                    Logger.e(TAG, exc)
                    cont.resumeWithException(exc)
                }
            }, handler
        )
    }

    /**
     * Hides the switch and start buttons and shows stop. On every tick, elapsed seconds are
     * recomputed from a fixed base instead of being counted.
     */
    fun startChronometer() {
        Logger.d(TAG, "start chronometer")
        val base = SystemClock.elapsedRealtime()
        shift.visibility = View.INVISIBLE
        start.visibility = View.INVISIBLE
        stop.visibility = View.VISIBLE
        chronometer.visibility = View.VISIBLE
        chronometer.setOnChronometerTickListener { view: Chronometer ->
            val elapsedSeconds = (SystemClock.elapsedRealtime() - base) / 1000
            // Makes the indicator image blink: visible on even seconds, hidden on odd ones.
            if (elapsedSeconds % 2 == 0L) {
                chronometerImage.visibility = View.VISIBLE
            } else {
                chronometerImage.visibility = View.INVISIBLE
            }
            // For example, 125 seconds is displayed as "02:05".
            val minutes = String.format("%02d", elapsedSeconds / 60)
            val seconds = String.format("%02d", elapsedSeconds % 60)
            view.text = "$minutes:$seconds"
            // With the default duration of 90, the first tick at 90 seconds or later stops the
            // recorder and returns the result, the same way stopRecorder does.
            if (elapsedSeconds >= outputDuration) {
                stopChronometer()
                isStartRecording = false
                recorder.stop()
                outputFileName = helper.syncAudioVideo(this, outputFileName)
                val intent = Intent()
                intent.putExtra("path", outputFileName)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        chronometer.start()
        Logger.d(TAG, "start chronometer success")
    }

    /**
     * Restores the idle layout: the start and switch buttons are visible, while stop and the
     * chronometer are hidden.
     */
    private fun stopChronometer() {
        Logger.d(TAG, "stop chronometer")
        chronometer.stop()
        chronometer.visibility = View.INVISIBLE
        chronometerImage.visibility = View.INVISIBLE
        start.visibility = View.VISIBLE
        stop.visibility = View.INVISIBLE
        shift.visibility = View.VISIBLE
        Logger.d(TAG, "stop chronometer success")
    }

    override fun onStop() {
        super.onStop()
        // The camera is closed on every stop, and nothing shown here reopens it.
        camera.close()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the activity during a recording ends it through stopRecorder, which finishes the
        // activity with the result. This is skipped while a camera switch is running.
        if (isStartRecording && !isResetCamera) {
            stopRecorder()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Quitting safely lets camera messages already queued be handled before the thread ends.
        cameraThread.quitSafely()
        recorder.release()
        recorderSurface.release()
    }

    companion object {
        private const val TAG = "media"
        /**
         * The shortest recording in milliseconds that the stop button allows; shorter recordings
         * are extended by a delay.
         */
        private const val MIN_REQUIRED_RECORDING_TIME_MILLIS: Long = 3000L
    }
}
