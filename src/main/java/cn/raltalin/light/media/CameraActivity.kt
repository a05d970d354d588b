/*
 * Runs a full-screen Camera2 activity that previews one lens, takes a single JPEG still, shows it
 * for review and returns its file path as the activity result. Once the preview surface exists,
 * initializeCamera opens the device and a capture session through suspend wrappers whose callbacks
 * run on a private handler thread, then starts a repeating preview. A capture request goes to an
 * ImageReader, whose listener writes a rotated JPEG to filePath and switches to review mode,
 * closing the camera; revert reopens the camera and deletes the file. Save returns RESULT_OK with
 * "path", cancel deletes the file, and failures return RESULT_CANCELED with "exception". The
 * camera, session and reader are replaced on every initializeCamera call, and reviewMode records
 * which screen is showing.
 */
package cn.raltalin.light.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class CameraActivity : AppCompatActivity() {

    private lateinit var previewSurface: AutoFitSurfaceView
    private lateinit var imageReader: ImageReader
    private lateinit var cameraId: String
    private lateinit var camera: CameraDevice
    private lateinit var session: CameraCaptureSession
    private lateinit var surface: Surface

    private lateinit var cameraPreview: ImageView
    private lateinit var capture: ImageButton
    private lateinit var cancel: ImageButton
    private lateinit var revert: ImageButton
    private lateinit var save: ImageButton
    private lateinit var shift: ImageButton
    /**
     * True while the captured image is shown over a closed camera; only toggleView flips it.
     */
    private var reviewMode = false

    /**
     * Defaults only: resizeSurface overwrites both with the preview size before each
     * initializeCamera, so the reader is created at that size.
     */
    private var readerWidth = 1920
    private var readerHeight = 1080

    /**
     * The same path is used for every capture in this activity, so a new capture overwrites the
     * file and revert or cancel deletes it.
     */
    private lateinit var filePath: String
    /**
     * Decides which lens id getCameraId returns, whether createFile mirrors the image and the sign
     * getJpegOrientation gives the display rotation.
     */
    private var cameraFacing = CameraCharacteristics.LENS_FACING_BACK

    private val cameraManager: CameraManager by lazy {
        applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Camera state callbacks and capture requests run on this thread's looper; it starts at
     * construction and is quit in onDestroy.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Supplies the camera id for a facing, the preview size and the open-error text used below.
     */
    internal val helper = VideoCamera()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "create camera activity")
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_camera)

        initializeParams()
        initializeEvents()

        // The camera is opened only after the surface exists, because the holder's surface is one
        // of the session targets.
        previewSurface.holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {
                Logger.d(TAG, "surface created")
                resizeSurface()

                // Posting runs initializeCamera on the main thread after this callback returns,
                // with resizeSurface's size already applied.
                previewSurface.post { initializeCamera() }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}

        })
    }

    private fun initializeParams() {
        // A caller may pass its own target in the "filePath" extra; otherwise a random UUID name
        // in the external Images directory is used.
        filePath = intent.getStringExtra("filePath")
            ?: FileUtil.externalPath(this, "Images").absolutePath + "/" + UUID.randomUUID() + ".jpeg"
        // Must be set before surfaceCreated calls resizeSurface, which looks up the preview size
        // for this id.
        cameraId = helper.getCameraId(this, cameraFacing)

        previewSurface = findViewById(R.id.cameraSurfaceView)
        cameraPreview = findViewById(R.id.cameraPreview)
        capture = findViewById(R.id.cameraCapture)
        cancel = findViewById(R.id.cameraCancel)
        revert = findViewById(R.id.cameraRevert)
        save = findViewById(R.id.cameraSave)
        shift = findViewById(R.id.cameraShift)
    }

    private fun initializeEvents() {
        shift.setOnClickListener {
            // Stays disabled until startPreview re-enables it, so a second tap cannot start
            // another switch while the camera is reopening.
            setBtnDisable(shift)
            lifecycleScope.launch(Dispatchers.Main) { switchCamera() }
        }

        capture.setOnClickListener {
            // Capture is enabled again only by revert, so each still must be reviewed before
            // another is taken.
            setBtnDisable(capture)
            setBtnEnable(revert)
            takePicture()
        }

        revert.setOnClickListener {
            setBtnEnable(capture)
            setBtnDisable(revert)
            toggleView()
        }

        save.setOnClickListener {
            // Save and cancel both finish the activity, so disabling them blocks a second result
            // being set.
            setBtnDisable(save)
            saveImage()
        }

        cancel.setOnClickListener {
            setBtnDisable(cancel)
            cancelCamera()
        }
    }

    /**
     * Runs on the main thread and suspends on openCamera and createCaptureSession; any exception
     * thrown in between ends the activity with RESULT_CANCELED and the message under "exception".
     */
    private fun initializeCamera() = lifecycleScope.launch(Dispatchers.Main) {
        try {
            // With maxImages 1, only one image can be held at a time. createFile must close it
            // before another capture can be acquired. The reader of the previous camera is closed.
            if (::imageReader.isInitialized) imageReader.close()
            imageReader = ImageReader.newInstance(readerWidth, readerHeight, ImageFormat.JPEG, 1)
            // With a null handler the listener runs on the looper of the thread that registers it,
            // the main thread here, so createFile decodes and writes on the main thread.
            imageReader.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage()
                createFile(image)
                reviewImage()
            }, null)

            surface = imageReader.surface
            camera = openCamera(cameraManager, cameraId, cameraHandler)

            // Both surfaces join the session, but preview requests target only the holder surface
            // and still requests only the reader's.
            val targets = listOf(surface, previewSurface.holder.surface)
            session = createCaptureSession(camera, targets, cameraHandler)

            startPreview()
        } catch (e: Exception) {
            val intent = Intent()
            intent.putExtra("exception", e.message)
            setResult(RESULT_CANCELED, intent)
            Logger.e(TAG, e.message)
            finish()
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun openCamera(manager: CameraManager, cameraId: String, handler: Handler? = null): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            // Only onOpened resumes the caller. On error or disconnection the device is closed and
            // the activity finishes instead.
            override fun onOpened(device: CameraDevice) = cont.resume(device)

            // Another client took the camera: closed and finished, as on an error.
            override fun onDisconnected(device: CameraDevice) {
                device.close()
                finish()
            }

            override fun onError(device: CameraDevice, error: Int) {
                Logger.e(TAG, helper.formatOpenCameraError(cameraId, error))
                device.close()
                finish()
            }
        }, handler)
    }

    /**
     * Resumes only from onConfigured; on failure the device is closed and the activity finishes
     * without resuming.
     */
    private suspend fun createCaptureSession(device: CameraDevice, targets: List<Surface>, handler: Handler? = null): CameraCaptureSession = suspendCoroutine { cont ->
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) = cont.resume(s)

            override fun onConfigureFailed(s: CameraCaptureSession) {
                Logger.e(TAG, RuntimeException("Camera ${device.id} session configuration failed"))
                device.close()
                finish()
            }
        }, handler)
    }

    private fun startPreview() {
        val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply{
            addTarget(previewSurface.holder.surface)
        }

        // Repeats until the session or device is closed; re-enabling shift here marks the camera
        // as ready after a switch.
        session.setRepeatingRequest(builder.build(), null, cameraHandler)
        setBtnEnable(shift)
    }

    private fun takePicture() {
        try {
            Logger.d(TAG, "take picture")
            // The still goes only to the reader, so the picture arrives through the image
            // listener, not through this call.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(imageReader.surface)
            }

            session.capture(builder.build(), null, cameraHandler)
        } catch (e: Exception) {
            val intent = Intent()
            intent.putExtra("exception", e.message)
            setResult(RESULT_CANCELED, intent)
            Logger.e(TAG, e.message)
            finish()
        }
    }

    /**
     * cameraId selects the characteristics, while the field cameraFacing decides the sign. For a
     * front sensor of 270 with the display at 90: (270 + 90 + 360) % 360 = 0.
     */
    private fun getJpegOrientation(cameraId: String, orientation: Int): Int {
        // orientation is the display's rotation in degrees: the back camera turns against it, the
        // front camera with it.
        val deviceOrientation = if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) orientation else -orientation
        // The double bang throws if the characteristics carry no sensor orientation.
        val sensorOrientation = cameraManager.getCameraCharacteristics(cameraId)[CameraCharacteristics.SENSOR_ORIENTATION]!!

        // Adding 360 before the modulo keeps the result in 0..359. For example, a back sensor
        // orientation of 90 with the display turned 90 gives (90 - 90 + 360) % 360 = 0.
        return (sensorOrientation + deviceOrientation + 360) % 360
    }

    private fun getDeviceOrientation(): Int {
        // Any rotation value outside the four constants is treated as 0 degrees.
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    private fun reviewImage() {
        // toggleView enters review mode here, which closes the camera after the file has been
        // written.
        runOnUiThread {
            val uri = Uri.fromFile(File(filePath))

            cameraPreview.setImageURI(uri)
            toggleView()
        }
    }

    private fun saveImage() {
        Logger.d(TAG, "save image")
        // The JPEG was already written by createFile; only its path is returned.
        camera.close()

        val intent = Intent()
        intent.putExtra("path", filePath)
        setResult(RESULT_OK, intent)
        finish()
    }

    internal fun switchCamera() {
        // The id is switched first so that resizeSurface and the reopened camera both use the new
        // lens.
        toggleCameraId()

        resizeSurface()

        camera.close()
        initializeCamera()
        Logger.d(TAG, "switch camera $cameraId")
    }

    private fun cancelCamera() {
        Logger.d(TAG, "cancel camera")
        camera.close()
        removeFile()
        finish()
    }

    private fun toggleCameraId() {
        cameraFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        cameraId = helper.getCameraId(this, cameraFacing)
    }

    private fun createFile(image: Image) {
        // Plane 0 of a JPEG image holds the whole compressed stream; it is decoded, rotated and
        // for the front lens mirrored, then written again at quality 100, replacing any earlier
        // file.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        File(filePath).also {
            val output = FileOutputStream(it)

            buffer.get(bytes)

            val orientation = getDeviceOrientation()
            val imageOrientation = getJpegOrientation(cameraId, orientation)
            val matrix = Matrix().apply {
                postRotate(imageOrientation.toFloat())
            }

            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Mirror the front camera image horizontally
            if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                // Posted after the rotation, with its pivot at the centre of the decoded bitmap.
                matrix.postScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f)
            }

            // The filter flag smooths the pixels when the matrix transforms them.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            output.close()
            // Closing the image frees the reader's only slot for the next capture.
            image.close()
        }
    }

    private fun removeFile() {
        val file = File(filePath)

        if (file.exists()) {
            file.delete()
        }
    }

    private fun toggleView() {
        // Entering review shows the image with save and revert and closes the camera; leaving
        // restarts the camera, clears the image and deletes the file.
        if (!reviewMode) {
            reviewMode = true
            cameraPreview.visibility = View.VISIBLE
            shift.visibility = View.GONE
            save.visibility = View.VISIBLE
            capture.visibility = View.GONE
            revert.visibility = View.VISIBLE
            cancel.visibility = View.GONE
            revert.isEnabled = true
            previewSurface.setBackgroundColor(Color.BLACK)
            camera.close()
        } else {
            previewSurface.setBackgroundColor(Color.TRANSPARENT)
            // initializeCamera only launches a coroutine, so the view updates below run before the
            // camera has opened.
            initializeCamera()
            reviewMode = false
            cameraPreview.visibility = View.GONE
            shift.visibility = View.VISIBLE
            save.visibility = View.GONE
            capture.visibility = View.VISIBLE
            revert.visibility = View.GONE
            cancel.visibility = View.VISIBLE
            cameraPreview.setImageResource(android.R.color.transparent)
            revert.isEnabled = false
            removeFile()
        }
    }

    private fun resizeSurface() {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The preview size found for the current cameraId sets both the surface's aspect ratio and
        // the next reader's size.
        val size = helper.getPreviewSize(cameraManager, windowManager, cameraId)

        readerWidth = size.width
        readerHeight = size.height
        previewSurface.setAspectRatio(size.width, size.height)
    }

    private fun setBtnDisable(btn: ImageButton) {
        btn.isEnabled = false
    }

    private fun setBtnEnable(btn: ImageButton) {
        btn.isEnabled = true
    }

    /**
     * camera is assigned only once openCamera resumes, so it stays uninitialized if opening never
     * succeeded.
     */
    private fun isCameraInitialized() = ::camera.isInitialized

    override fun onStop() {
        super.onStop()

        // Closes the device when the activity stops, if one was ever opened.
        if (isCameraInitialized()) {
            camera.close()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // quitSafely lets callbacks already queued on the camera thread finish before its looper
        // stops.
        cameraThread.quitSafely()
        // The reader and its surface exist only once the preview surface has opened the camera.
        if (::surface.isInitialized) {
            surface.release()
            imageReader.close()
        }
        previewSurface.holder.surface.release()
    }

    companion object {
        private const val TAG = "camera"
    }

}
