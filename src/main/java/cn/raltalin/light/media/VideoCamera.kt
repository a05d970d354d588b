/*
 * Picks a camera and its preview and recording sizes through the Camera2 API, turns camera-open
 * error codes into exceptions, and repairs MP4 files whose tracks start with an oversized timing
 * gap. The public size lookups both go through getAvailableSize, which works with SmartSize so
 * that sizes compare by long and short edge whatever their orientation. syncAudioVideo stands
 * alone: it reads the recorded file with mp4parser, edits the first time-to-sample delta in
 * memory, and writes a new file only when something changed.
 */
package cn.raltalin.light.media

import android.content.Context
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.view.SurfaceHolder
import android.view.WindowManager
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import com.coremedia.iso.IsoFile
import com.coremedia.iso.boxes.TrackBox
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Mp4TrackImpl
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import java.io.RandomAccessFile

class VideoCamera {
    private val hd = SmartSize(1920, 1080)

    /**
     * Returns the first camera whose LENS_FACING equals type, such as
     * CameraCharacteristics.LENS_FACING_BACK, or the first listed camera when none matches.
     */
    fun getCameraId(context: Context, type: Int): String {
        Logger.d(TAG, "getCameraId $type")
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        var cameraId: String? = null
        val cameraIdList = manager.cameraIdList
        for (id in cameraIdList) {
            val characteristics = manager.getCameraCharacteristics(id)
            val direction = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (direction == type) {
                cameraId = id
                break
            }
        }

        val realCameraId = if (cameraId == null) {
            manager.cameraIdList[0]
        } else {
            cameraId
        }

        // A "~ " prefix in the log marks that the fallback camera was used.
        Logger.d(TAG, "getCameraId success ${if (cameraId == null) "~ " else ""}$type $realCameraId")
        return realCameraId
    }

    fun getPreviewSize(cameraManager: CameraManager, windowManager: WindowManager, cameraId: String): Size {
        Logger.d(TAG, "getPreviewSize $cameraId")
        val displayPoint = Point()
        windowManager.defaultDisplay.getRealSize(displayPoint)
        val smartSize = SmartSize(displayPoint.x, displayPoint.y)
        // The display size is capped at 1920x1080: a 2400x1080 screen has short edge 1080, so hd
        // is requested, while a 1280x720 screen requests its own size.
        val size = getAvailableSize(cameraManager, cameraId, if (smartSize.long >= hd.long || smartSize.short >= hd.short) hd else smartSize, SurfaceHolder::class.java)
        Logger.d(TAG, "getPreviewSize success $size")
        return size
    }

    fun getRecordSize(cameraManager: CameraManager, cameraId: String, size: SmartSize): Size {
        Logger.d(TAG, "getRecordSize $cameraId $size")
        val recordSize = getAvailableSize(cameraManager, cameraId, size, MediaRecorder::class.java)
        Logger.d(TAG, "getRecordSize success $recordSize")
        return recordSize
    }

    /**
     * Returns the exception rather than throwing it, so the caller decides where to throw.
     */
    fun formatOpenCameraError(cameraId: String, error: Int): RuntimeException {
        val errMsg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        Logger.e(TAG, "formatOpenCameraError, cameraId: $cameraId error: ($error) $errMsg")
        return RuntimeException("Camera $cameraId error: ($error) $errMsg")
    }

    fun syncAudioVideo(context: Context, originFile: String): String {
        val dataSource = FileDataSourceImpl(originFile)
        val originVideo = IsoFile(dataSource)
        val trackBoxes = originVideo.movieBox.getBoxes(TrackBox::class.java)
        var correctionNeeded = false

        // An oversized first sample delta means the tracks are out of sync
        for (trackBox in trackBoxes) {
            // Only the first time-to-sample entry of each track is checked, and it is edited in
            // place in the parsed box tree.
            val entry = trackBox.mediaBox.mediaInformationBox.sampleTableBox.timeToSampleBox.entries[0]
            if (entry.delta > 20000L) {
                entry.delta = 3000L
                correctionNeeded = true
            }
        }

        // The source is closed once the tracks have been read (and written anew).
        return (if (correctionNeeded) {
            Logger.d(TAG, "Audio Video out of Sync")
            val correctedFile = Movie()
            for (trackBox in trackBoxes) {
                // Tracks are wrapped from the edited boxes, so the new file carries the changed
                // delta.
                correctedFile.addTrack(Mp4TrackImpl("$dataSource[${trackBox.trackHeaderBox.trackId}]", trackBox))
            }
            // Copying the movie header matrix keeps any orientation stored in the original header.
            correctedFile.matrix = originVideo.movieBox.movieHeaderBox.matrix
            val mp4file = DefaultMp4Builder().build(correctedFile)
            val mp4FilePath = FileUtil.generateVideoFile(context).absolutePath
            // use closes the output file even if writing fails.
            RandomAccessFile(mp4FilePath, "rw").use { file -> mp4file.writeContainer(file.channel) }

            Logger.d(TAG, "Finished correcting raw video")
            mp4FilePath
        } else {
            originFile
        }).also { originVideo.close() }
    }

    private fun <T> getAvailableSize(cameraManager: CameraManager, cameraId: String, size: SmartSize, targetClass: Class<T>): Size {
        Logger.d(TAG, "getAvailableSize $cameraId $size")
        // These models skip the stream configuration query and always get the fixed sizes below.
        if (Build.MODEL == "V2183A" || Build.MODEL == "V2231A") {
            // Fixed sizes for specific device models
            return SmartSize(800, 600).size
        } else if (Build.MODEL == "PGFM10") {
            return SmartSize(640, 480).size
        }

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

        val sizes = map!!.getOutputSizes(targetClass)
        // Sorting ascends by area, then by width, and is then reversed, so the biggest area comes
        // first and, among equal areas, the wider size comes first.
        val smartSizes = sizes.sortedWith(compareBy({ it.width * it.height }, { it.width })).map { SmartSize(it.width, it.height) }.asReversed()
        // first throws NoSuchElementException when no output size fits within the requested long
        // and short edges.
        val largest = smartSizes.first { it.long <= size.long && it.short <= size.short }
        // A square winner is swapped for the next size with a smaller short edge but the same long
        // edge: with target 800x720 and sizes 720x720 and 720x480, 720x720 fits first and 720x480
        // is returned.
        val finalSize = if (largest.long == largest.short) {
            val other = smartSizes.first { it.long <= size.long && it.short < size.short }
            if (largest.long == other.long) {
                other
            } else {
                largest
            }
        } else {
            largest
        }

        Logger.d(TAG, "getAvailableSize success $finalSize")
        return finalSize.size
    }

    /**
     * Keeps both edges as long and short, so a 1080x1920 size and a 1920x1080 size compare the
     * same.
     */
    class SmartSize(width: Int, height: Int) {
        var size = Size(width, height)
        var long = size.width.coerceAtLeast(size.height)
        var short = size.width.coerceAtMost(size.height)
        override fun toString(): String = "SmartSize(${long}x${short})"
    }

    companion object {
        private const val TAG = "videoCamera"
    }
}
