/*
 * Static helpers for the app's media files. They build folder paths under the app's cache or
 * external files directory, write bitmaps as JPEG under random UUID names, copy content URIs into
 * local files, and read EXIF data, video duration and thumbnails. The path-based resize first
 * decodes with a power-of-two sample size from calculateInSampleSize, then hands the bitmap to the
 * bitmap resize, which rotates by EXIF orientation and scales to fit a box. Copying from a URI
 * tries the content resolver's descriptor first and falls back to a media-store file path through
 * backUpCopy. Video compression and duration lookup run off the calling thread and report through
 * a Callback.
 */
package cn.raltalin.light.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import cn.raltalin.light.util.logger.Logger;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class FileUtil {
    private static final String TAG = "fileutil";
    public static final String FOLDER_IMAGES = "Images";
    public static final String FOLDER_VIDEOS = "Videos";
    public static final String FOLDER_AUDIOS = "Audios";
    public static final String FOLDER_SCREENSHOTS = "Screenshots";

    /**
     * A null subpath returns the cache root itself. If the subfolder is missing and cannot be
     * created, the method falls back to the cache root instead of failing, so callers get a
     * directory either way.
     */
    public static File cachePath(Context context, String subpath) {
        File basePath = context.getCacheDir();
        if (subpath == null) {
            return basePath;
        }
        File path = new File(basePath, subpath);
        if (!path.exists() && !path.mkdirs()) {
            return basePath;
        }
        return path;
    }

    /**
     * Uses the same subfolder and fallback rules as cachePath, but rooted at the app's external
     * files directory.
     */
    public static File externalPath(Context context, String subpath) {
        File basePath = context.getExternalFilesDir("");
        if (subpath == null) {
            return basePath;
        }
        File path = new File(basePath, subpath);
        if (!path.exists() && !path.mkdirs()) {
            return basePath;
        }
        return path;
    }

    public static File generateVideoFile(Context context) {
        return generateFile(context, FOLDER_VIDEOS, "mp4");
    }

    public static File generateImageFile(Context context) {
        return generateImageFile(context, FOLDER_IMAGES);
    }

    public static File generateImageFile(Context context, String relativePath) {
        return generateFile(context, relativePath, "jpeg");
    }

    /**
     * Only builds a path and creates no file. The name is a random UUID plus the given extension,
     * e.g. "<uuid>.mp4" under Videos. If the subfolder could not be created, the path lands in the
     * external root instead.
     */
    public static File generateFile(Context context, String relativePath, String type) {
        File file = externalPath(context, relativePath);
        return new File(file, UUID.randomUUID().toString() + "." + type);
    }

    public static String saveImageToFile(Context context, Bitmap image, int quality) throws IOException {
        return saveImageToFile(context, image, quality, FOLDER_IMAGES);
    }

    /**
     * Bitmap.compress takes a quality of 0 to 100. The bitmap is not recycled here; the caller
     * still owns it. The method returns the absolute path of the new JPEG.
     */
    public static String saveImageToFile(Context context, Bitmap image, int quality, String relativePath) throws IOException {
        Logger.d(TAG, "save image to file, sub folder: " + relativePath);
        File file = generateImageFile(context, relativePath);
        Logger.d(TAG, "full path: " + file.getAbsoluteFile());

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            throw ex;
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the whole source with a single FileChannel.transferTo call. FileOutputStream creates
     * the target or truncates an existing one. IO errors are logged and rethrown.
     */
    public static void copy(String fromFile, String toFile) throws IOException {
        try {
            FileInputStream inputStream = new FileInputStream(fromFile);
            FileOutputStream outputStream = new FileOutputStream(toFile);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inputStream.close();
            outputStream.close();
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            throw ex;
        }
    }

    /**
     * Returns null instead of throwing when the resolver cannot open the URI for reading, so
     * callers must null-check the result.
     */
    public static AssetFileDescriptor getDescriptorFromUri(Context context, Uri uri) {
        try {
            return context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException ex) {
            Logger.e(TAG, "Copy from uri failed: file is not found or mode is not permitted", ex);
        }
        return null;
    }

    /**
     * An IOException from the descriptor route falls through to backUpCopy, which throws when it
     * finds no existing path.
     */
    public static void copy(Context context, Uri uri, String filePath) throws IOException {
        // try-with-resources closes the descriptor. A null descriptor becomes an IOException,
        // which the IOException branch below catches, so that case also reaches backUpCopy.
        try (AssetFileDescriptor fd = getDescriptorFromUri(context, uri)) {
            if (fd == null) {
                throw new IOException("Copy from uri failed: open descriptor failed");
            }
            FileInputStream inputStream = fd.createInputStream();
            FileOutputStream outputStream = new FileOutputStream(filePath);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inputStream.close();
            outputStream.close();
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            // Falls back to the file path recorded in the media store. If that lookup fails, its
            // IOException is what the caller sees.
            backUpCopy(context, uri, filePath);
        } catch (Exception ex) {
            // Only unchecked exceptions reach this branch. They are logged and rethrown without
            // trying the fallback.
            Logger.e(TAG, ex);
            throw ex;
        }
    }

    public static void backUpCopy(Context context, Uri uri, String filePath) throws IOException {
        Logger.d(TAG, "Try get file real path from media store");
        String realFilePath = getFileRealPath(context, uri);
        // The path must also exist on disk, because a DATA column can be null or point to a file
        // that is gone.
        if (realFilePath != null && new File(realFilePath).exists()) {
            copy(realFilePath, filePath);
        } else {
            throw new IOException("Get file real path failed");
        }
    }

    /**
     * Reads the DATA column from the first row only. It returns null when the query gives no
     * cursor or no rows. getColumnIndexOrThrow throws IllegalArgumentException if the provider
     * lacks that column.
     */
    public static String getFileRealPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            String filePath = cursor.getString(columnIndex);
            Logger.d(TAG, "Get file real path done: " + filePath);
            cursor.close();
            return filePath;
        }
        return null;
    }

    public static Uri uriFromFile(Context context, String file) {
        return uriFromFile(context, new File(file));
    }

    public static Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Text size and bottom gap scale with the shorter side: 32 px and 60 px at 750. For a
     * 3000x4000 image the width is used, giving 3000/750*32 = 128 px text and a 240 px gap.
     */
    public static Bitmap attachWatermark(Bitmap image, String[] watermark) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        final float paintSize = 32, baseImageSize = 750;
        int textSize = image.getWidth() > image.getHeight()
                ? (int)((image.getHeight() / baseImageSize) * paintSize)
                : (int)((image.getWidth() / baseImageSize) * paintSize),
            bottomSpace;
        // The gap scales as the text does: a short side of 750 gives 60, 1500 gives 120.
        bottomSpace = image.getWidth() > image.getHeight()
                ? (int)((image.getHeight() / baseImageSize) * 60)
                : (int)((image.getWidth() / baseImageSize) * 60);
        // Drawing happens on a mutable ARGB_8888 copy, so the input bitmap is not changed.
        Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        int x, y;
        paint.setTextSize(textSize);
        paint.setShadowLayer(20f, 0, 0, 0xFF888888);
        // Lines are placed from the last one upward. The last baseline sits at height minus
        // bottomSpace, and each earlier line is raised by textSize+10. Three lines on a 4000 px
        // height with 128 px text give baselines 3760, 3622 and 3484. x centres each line by its
        // measured width.
        for (int i = watermark.length - 1; i >= 0; --i) {
            Rect rect = new Rect();
            paint.getTextBounds(watermark[i], 0, watermark[i].length(), rect);
            x = (bitmap.getWidth() - rect.width()) / 2;
            y = bitmap.getHeight() - bottomSpace - (textSize + 10) * (watermark.length - i - 1);
            canvas.drawText(watermark[i], x, y, paint);
        }
        // The result is a second copy; the canvas bitmap is recycled before returning.
        Bitmap ret = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        return ret;
    }

    public static Bitmap resize(Bitmap bitmap, double expectedWidth, double expectedHeight) {
        return resize(bitmap, expectedWidth, expectedHeight, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Rotation and scaling happen only when the bitmap exceeds the box. Otherwise the method
     * returns a mutable ARGB_8888 copy and recycles the input, so orientation is not applied to
     * small images.
     */
    public static Bitmap resize(Bitmap bitmap, double expectedWidth, double expectedHeight, int orientation) {
        Bitmap rotatedBitmap = bitmap;
        if (bitmap.getWidth() > expectedWidth || bitmap.getHeight() > expectedHeight) {
            // Only one orientation value can match, so at most one rotation happens.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotatedBitmap = rotate(bitmap, 90);
                bitmap.recycle();
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotatedBitmap = rotate(rotatedBitmap, 180);
                bitmap.recycle();
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotatedBitmap = rotate(rotatedBitmap, 270);
                bitmap.recycle();
            }
            // Scales to fit inside the box while keeping the aspect ratio. For 4000x3000 into
            // 1000x1000, the width cap gives 1000x750, and the height check then leaves it alone.
            double width = rotatedBitmap.getWidth(), height = rotatedBitmap.getHeight();
            if (expectedWidth < width) {
                height *= (expectedWidth / width);
                width = expectedWidth;
            }
            if (expectedHeight < height) {
                width *= (expectedHeight / height);
                height = expectedHeight;
            }
            // The cast to int truncates fractional sizes, e.g. 749.9 becomes 749.
            Bitmap result = Bitmap.createScaledBitmap(rotatedBitmap, (int) width, (int) height, true);
            // The source is recycled only when the size changed, since createScaledBitmap may
            // return the source itself when the size is the same.
            if (width != rotatedBitmap.getWidth() || height != rotatedBitmap.getHeight()) {
                rotatedBitmap.recycle();
            }
            return result;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        return result;
    }

    public static Bitmap resize(String path, double expectedWidth, double expectedHeight, int orientation) {
        Uri uri = Uri.parse(path);
        String realPath = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(realPath, options);
        options.inSampleSize = calculateInSampleSize(options, expectedWidth, expectedHeight);
        options.inJustDecodeBounds = false;

        Bitmap raw = BitmapFactory.decodeFile(realPath, options);
        if (raw == null) {
            return null;
        }
        int rawWidth = raw.getWidth(), rawHeight = raw.getHeight();
        Bitmap resized = resize(raw, expectedWidth, expectedHeight, orientation);
        boolean notResized = expectedWidth == rawWidth && expectedHeight == rawHeight;
        // isRecycled keeps raw from being recycled a second time after the bitmap resize has
        // already done so.
        if (!notResized && !raw.isRecycled()) {
            raw.recycle();
        }
        return resized;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by the current sample, still
     * reach the request. For 4000x3000 with a 1000x1000 request, the halves are 2000x1500. Size 1
     * passes, size 2 gives 750 < 1000 and stops, so the result is 2 and the decode is 2000x1500.
     * If neither dimension exceeds the request, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, double reqWidth, double reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Takes the sync frame closest to time 0. It returns null if no frame can be extracted.
     */
    public static Bitmap thumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    public static HashMap<String, Object> getExif(String path) throws IOException {
        return getExif(path, null);
    }

    /**
     * Time precedence is the EXIF DateTime as formatted by DateUtil, then the given time, then the
     * file's last-modified time as "yyyy-MM-dd HH:mm:ss" in the default locale. Orientation
     * defaults to ORIENTATION_UNDEFINED, and lat/long keys are added only when GPS data exists.
     */
    public static HashMap<String, Object> getExif(String path, String time) throws IOException {
        HashMap<String, Object> ret = new HashMap<>();
        ExifInterface exif;
        try {
            Logger.d(TAG, "Path is: " + path);
            exif = new ExifInterface(path);
            Logger.d(TAG, "Created ExifInterface");
            // File.lastModified returns 0 for a missing file, which formats as the epoch in local
            // time.
            String defaultTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(new File(path).lastModified()));
            time = time == null ? defaultTime : time;
            if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                time = new DateUtil().formatDate(exif.getAttribute(ExifInterface.TAG_DATETIME));
            }
            Logger.d(TAG, "Time is: " + time);
            ret.put("time", time);
            Logger.d(TAG, "Put time info exif");
        } catch (Exception ex) {
            Logger.e(TAG, ex);
            throw ex;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        ret.put("orientation", orientation);
        Logger.d(TAG, "Orientation is: " + orientation);
        double[] latLong = exif.getLatLong();
        if (latLong != null && latLong.length > 1) {
            ret.put("lat", latLong[0]);
            ret.put("long", latLong[1]);
            Logger.d(TAG, "Latitude is: " + latLong[0]);
            Logger.d(TAG, "Longitude is: " + latLong[1]);
        }
        return ret;
    }

    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * ffmpeg re-encodes with x264 at the ultrafast preset and CRF 30. scale=-1:960 sets the height
     * to 960 and derives the width from the aspect ratio. The callback gets true only on
     * RETURN_CODE_SUCCESS.
     */
    public static void compressVideo(String sourcePath, String outPath, final Callback callback) {
        String command = String.format("-i %s -vcodec libx264 -preset ultrafast -crf 30 -vf scale=-1:960 %s", sourcePath, outPath);
        Logger.d(TAG, "compress start - " + sourcePath);

        FFmpeg.executeAsync(command, (executionId, returnCode) -> {
            if (returnCode == RETURN_CODE_SUCCESS) {
                Logger.d(TAG, String.format("compress done - %s", outPath));
                callback.handler(true);
            } else {
                Logger.e(TAG, "Async command execution failed with returnCode=" + returnCode);
                callback.handler(false);
            }
        });
    }

    /**
     * Runs on AsyncTask's background executor, so the callback is not called on the caller's
     * thread. It passes the duration in milliseconds as a Long, or 0 when the key is missing or
     * anything throws.
     */
    public static void getVideoDuration(Context context, Uri uri, Callback callback) {
        AsyncTask.execute(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);

                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (duration == null) {
                    callback.handler(0L);
                } else {
                    callback.handler(Long.valueOf(duration));
                }
            } catch (Exception ex) {
                callback.handler(0L);
            }
        });
    }

    /**
     * Checks the MIME type prefix, e.g. "video/mp4" gives true and null gives false.
     */
    public static Boolean isVideoFormat(String type) {
        return type != null && type.startsWith("video");
    }

    public static Boolean isGifFormat(String type) {
        return type != null && type.equals("image/gif");
    }

    /**
     * Example: 3,725,000 ms gives "01:02:05", and 65,000 ms gives "01:05". Hours wrap at 24, so
     * 90,000,000 ms (25 h) gives "01:00:00".
     */
    public static String formatDuration(Long ms) {
        if (ms == null) {
            return "00:00";
        }
        Long second = (ms / 1000) % 60;
        Long minute = (ms / (1000 * 60)) % 60;
        Long hour = (ms / (1000 * 60 * 60)) % 24;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%02d:%02d", minute, second);
        }
    }

    public static void saveOriginalImage(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Copies the file into a "ShotEyes" folder under external storage, named by the current
        // milliseconds plus the source's extension, then media-scans both the new folder and the
        // file. Any failure is only logged.
        MediaScanner mediaScanner = new MediaScanner(context);
        try {
            File outDir = new File(getExternalStorageDirectory(context), "ShotEyes");

            if (!outDir.exists()) {
                outDir.mkdirs();
                mediaScanner.scanFile(outDir.getAbsolutePath());
            }

            Uri uri = uriFromFile(context, path);
            // The extension is read from the URI string, so it is empty when the URI has no
            // recognizable extension.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            File outFile = new File(outDir, System.currentTimeMillis() + "." + extension);

            copy(path, outFile.getAbsolutePath());

            mediaScanner.scanFile(outFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Check file is empty or not
     *
     * @param path file path
     * @return true-file is empty, false-file is not empty
     */
    public static boolean isEmptyFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        return isEmptyFile(new File(path));
    }

    public static boolean isEmptyFile(File file) {
        // File.length() also returns 0 for a file that does not exist, so a missing file counts as
        // empty.
        return file.length() == 0;
    }

    /**
     * Deletes the file only when it has zero length. A missing path makes delete return false,
     * with no other effect.
     */
    public static void removeEmptyFile(String path) {
        if (TextUtils.isEmpty(path) || !isEmptyFile(path)) {
            return;
        }

        new File(path).delete();
    }

    /**
     * Fills "filename" and "size" (both as strings) only when both OpenableColumns exist and a
     * first row is present. Otherwise the map is empty.
     */
    public static Map getFileInfoByUri(Context context, Uri uri) {
        Map<String, String> fileInfo = new HashMap<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (cursor.moveToFirst() && nameIndex >= 0 && sizeIndex >= 0) {
                fileInfo.put("filename", cursor.getString(nameIndex));
                fileInfo.put("size", cursor.getString(sizeIndex));
            }
            cursor.close();
        }
        return fileInfo;
    }

    /**
     * Writes to "Files/<uuid>.<extension>" under the external files directory. It returns an empty
     * string on any failure, so callers must check for "".
     */
    public static String saveOriginalFile(Context context, Uri uri, String extension) {
        try {
            String filePath = externalPath(context, "Files").getAbsolutePath() + "/" + UUID.randomUUID().toString() + "." + extension;
            copy(context, uri, filePath);
            return filePath;
        } catch (Exception ex) {
            Logger.e(TAG, ex);
            return "";
        }
    }

    /**
     * Above Android Q, returns the app-specific external files directory. Older versions get the
     * shared external storage root.
     */
    public static File getExternalStorageDirectory(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(null);
        }
        return Environment.getExternalStorageDirectory();
    }
}
