/*
 * Bridges React Native to native media screens: it opens a picker, the system camera, a video
 * recorder or a preview screen, and returns the chosen or captured media to JavaScript as an array
 * of maps through a Promise. Calls to pick, take and takeWithDuration store their Promise in one
 * shared field and start an activity under one of three request codes. The listener registered in
 * the constructor receives the result, branches on that code and settles the stored Promise. The
 * capture paths keep their target files and the duration limit in fields between launch and
 * result, and that limit also decides whether a capture is copied into a gallery folder. Static
 * helpers turn paths into URIs and copy files into a folder the media scanner is told about.
 */
package com.norlezo.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cn.raltalin.light.media.VideoRecorderActivity;
import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.norlezo.mediapicker.entity.Photo;
import com.norlezo.mediapicker.entity.RCTPhoto;
import com.norlezo.mediapicker.entity.RCTVideo;
import com.norlezo.mediapicker.entity.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPickerModule extends ReactContextBaseJavaModule {
    /**
     * The three request codes must stay distinct, because the result listener ignores every other
     * code and picks its branch by which of these came back.
     */
    public static final int PICK_REQ = 666;
    public static final int TAKE_IMAGE_REQ = 667;
    public static final int TAKE_VIDEO_REQ = 668;
    private static final String E_ACTION_CANCELLED = "E_ACTION_CANCELLED";
    private static final String E_CAN_NOT_SAVE_PHOTO = "E_CAN_NOT_SAVE_PHOTO";
    private static final String E_CAN_NOT_SAVE_VIDEO = "E_CAN_NOT_SAVE_VIDEO";
    private static final String E_CAN_NOT_GENERATE_QR_CODE = "E_CAN_NOT_GENERATE_QR_CODE";
    private static final String E_CAMERA_NOT_AVAILABLE = "E_CAMERA_NOT_AVAILABLE";
    private static final String E_CAMERA_PERMISSIONS_NOT_GRANTE = "E_CAMERA_PERMISSIONS_NOT_GRANTE";
    private static final String E_GET_CAPTURE_INFO = "E_GET_CAPTURE_INFO";
    /**
     * Built when the field is initialized, so it already exists when the constructor registers it.
     */
    private final ActivityEventListener mActivityEventListener = getActivityEventListener();
    /**
     * Holds the Promise of the most recent pick or take call; a new call replaces it, and the
     * result listener settles whatever Promise is stored here when an activity returns.
     */
    private Promise mPromise;
    private String city;
    /**
     * Set just before the camera is launched and read back in the TAKE_IMAGE_REQ branch, which
     * does not read the returned intent.
     */
    private File mPhotoFile;
    private File mVideoFile;
    // 拍摄视频时间限制
    private Integer mMaxDuration;

    public MediaPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // 注册负责原生选择器回调的监听器
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "MediaPickerModule";
    }

    /**
     * Starts PickerActivity with the type and count extras; the selection arrives later in the
     * listener under PICK_REQ, not from this method.
     */
    @ReactMethod
    public void pick(Integer count, Integer type, Promise promise) {
        mPromise = promise;
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
            return;
        }

        try {
            final Intent libraryIntent = new Intent(currentActivity, PickerActivity.class);
            libraryIntent.putExtra("type", type);
            libraryIntent.putExtra("count", count);
            currentActivity.startActivityForResult(libraryIntent, PICK_REQ);
        } catch (Exception e) {
            // Clearing the field after rejecting makes the listener's null check drop any result
            // that still arrives for this request.
            mPromise.reject(E_ACTION_CANCELLED, "无法打开图片选择器");
            mPromise = null;
        }
    }

    /**
     * Stores the limit that is passed to the recorder. Any non-null value, even 0, also skips the
     * gallery copy. For example, 15 sends duration=15, while 0 sends no duration extra but still
     * skips the copy.
     */
    @ReactMethod
    public void takeWithDuration(Integer type, Integer maxDuration, Promise promise) {
        mMaxDuration = maxDuration;
        takeCommon(type, promise);
    }

    /**
     * Clearing the limit means the recorder gets no duration extra and the capture is copied into
     * the gallery folder.
     */
    @ReactMethod
    public void take(Integer type, Promise promise) {
        mMaxDuration = null;
        takeCommon(type, promise);
    }

    /**
     * Launches only after all three permissions are granted: type 1 opens the system camera and
     * type 2 opens the recorder. Any other type launches nothing and leaves the stored Promise
     * unsettled.
     */
    public void takeCommon(Integer type, Promise promise) {
        mPromise = promise;
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(E_ACTION_CANCELLED, "当前活动不存在");
            return;
        }

        Dexter.withActivity(currentActivity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new BaseMultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // 拍照
                            if (type == 1) {
                                // The file has to exist before launch so its URI can be passed as
                                // EXTRA_OUTPUT; the camera writes the full image there.
                                mPhotoFile = MediaManager.newImageFile(currentActivity);
                                Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // On Android N and later, a file: URI handed to another app is
                                // refused, so uriFromFile gives a FileProvider content URI there.
                                takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaPickerModule.uriFromFile(currentActivity, mPhotoFile));
                                currentActivity.startActivityForResult(takeImageIntent, TAKE_IMAGE_REQ);
                            }

                            // 录像
                            if (type == 2) {
                                mVideoFile = MediaManager.newVideoFile(currentActivity);
                                Intent takeVideoIntent = new Intent(currentActivity, VideoRecorderActivity.class);
                                // Only the planned path is sent; the result branch takes the final
                                // path from the "path" extra of the returned intent.
                                takeVideoIntent.putExtra("file", mVideoFile.toString());
                                if (mMaxDuration != null && mMaxDuration > 0) {
                                    takeVideoIntent.putExtra("duration", mMaxDuration);
                                }
                                currentActivity.startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQ);
                            }
                        } else {
                            // If any of the three permissions is denied, this dialog is shown and
                            // the call is rejected.
                            new AlertDialog.Builder(currentActivity)
                                    .setTitle("权限申请")
                                    .setMessage("在系统权限设置中对本应用开启相机权限，以正常使用本功能")
                                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            // The Promise is rejected right away, while the dialog is still on
                            // screen; the dialog only informs the user.
                            mPromise.reject(E_CAMERA_PERMISSIONS_NOT_GRANTE, "相机权限未开启");
                        }
                    }
                }).check();
    }

    /**
     * Any entry whose type is not "image" is treated as a video, and its "thumbnail" value is
     * stored through setBucketName. The index chooses the item shown first.
     */
    @ReactMethod
    public void view(ReadableArray images, Integer index, Promise promise) {
        Intent intent = new Intent(getCurrentActivity(), PreviewActivity.class);
        // A raw list is used because Photo and Video objects are mixed in it.
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            String type = images.getMap(i).getString("type");
            String path = images.getMap(i).getString("path");
            if (type.equals("image")) {
                list.add(new Photo(path));
            } else {
                Video video = new Video(path);
                video.setBucketName(images.getMap(i).getString("thumbnail"));
                list.add(video);
            }
        }
        intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", list);
        intent.putExtra("KEY_IMAGES_CURRENT_ITEM", index);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * 处理原生图片选择器发来的回调事件
     *
     * @return BaseActivityEventListener
     */
    private BaseActivityEventListener getActivityEventListener() {
        return new BaseActivityEventListener() {

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                // Results that belong to other requests pass through untouched.
                if (requestCode != PICK_REQ && requestCode != TAKE_IMAGE_REQ && requestCode != TAKE_VIDEO_REQ) {
                    return;
                }
                // The field is null when no call is pending or when pick failed to launch.
                if (mPromise == null) {
                    return;
                }
                // Any result other than RESULT_OK, including the user backing out, becomes
                // E_ACTION_CANCELLED.
                if (resultCode != Activity.RESULT_OK) {
                    mPromise.reject(E_ACTION_CANCELLED, "操作取消");
                    return;
                }

                // 图片选择返回
                if (requestCode == PICK_REQ) {
                    // Either extra may be missing and is then skipped. Two photos and one video
                    // give an array of three maps, with the photos first.
                    List<RCTPhoto> photos = intent.getParcelableArrayListExtra("photos");
                    List<RCTVideo> videos = intent.getParcelableArrayListExtra("videos");

                    WritableArray files = Arguments.createArray();
                    if (photos != null) {
                        for (RCTPhoto photo : photos) {
                            files.pushMap(photo.toWritableMap());
                        }
                    }
                    if (videos != null) {
                        for (RCTVideo video : videos) {
                            files.pushMap(video.toWritableMap());
                        }
                    }
                    mPromise.resolve(files);
                    return;
                }

                // 拍照返回
                if (requestCode == TAKE_IMAGE_REQ) {
                    try {
                        // 图片处理: 压缩照片，添加水印
                        RCTPhoto photo = MediaManager.resizeImageWithWatermark(activity, mPhotoFile, 1000, true, "", "");

                        WritableArray files = Arguments.createArray();
                        files.pushMap(photo.toWritableMap());

                        // An IOException from the gallery copy jumps to the catch below, so the
                        // call is rejected even though the photo was processed.
                        if (mMaxDuration == null) {
                            saveToGallery(getCurrentActivity(), photo.toFile());
                        }
                        mPromise.resolve(files);
                    } catch (Exception e) {
                        Logger.e("", "照片保存失败", e);
                        mPromise.reject(E_CAN_NOT_SAVE_PHOTO, "照片保存失败", e);
                    }
                    return;
                }

                // 录像返回
                if (requestCode == TAKE_VIDEO_REQ) {
                    try {
                        // 生成视频缩略图，并保存到系统相册
                        mVideoFile = new File(intent.getStringExtra("path"));
                        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(mVideoFile.getAbsolutePath());
                        // The sync frame closest to time 0 becomes the thumbnail; the retriever is
                        // released before the file is written.
                        final Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        retriever.release();
                        File thumbnailFile = MediaManager.newImageFile(activity);
                        try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
                            // Written as a JPEG at quality 80; try-with-resources closes the
                            // stream even when compress fails.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }

                        RCTVideo video = new RCTVideo(mVideoFile.getAbsolutePath(), thumbnailFile.getAbsolutePath());

                        WritableArray files = Arguments.createArray();
                        files.pushMap(video.toWritableMap());
                        // Same rule as for photos: only a capture started with take() is copied,
                        // and a failed copy rejects the call.
                        if (mMaxDuration == null) {
                            saveToGallery(getCurrentActivity(), video.toFile());
                        }
                        mPromise.resolve(files);
                    } catch (Exception e) {
                        Logger.e("", "视频保存失败", e);
                        mPromise.reject(E_CAN_NOT_SAVE_VIDEO, "视频保存失败", e);
                    }
                }
            }
        };
    }

    /**
     * Copies the file into a "Training" folder under the storage directory that FileUtil returns,
     * with a timestamp name, then asks the media scanner to index the copy. A null file does
     * nothing, and read or write failures are thrown to the caller.
     */
    public static void saveToGallery(final Context context, final File file) throws IOException {
        if (file == null) {
            return;
        }

        File directory = new File(FileUtil.getExternalStorageDirectory(context), "Training");

        // The directory scan broadcast is sent only on the call that creates the folder.
        if (!directory.exists()) {
            directory.mkdirs();

            // 首次创建文件夹时更新相册
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR");
            Uri contentUri = uriFromFile(context, directory);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }

        // The extension comes from the end of the URI string, which still ends with the file name.
        // For example, a.mp4 copied at millisecond 12345 becomes "12345.mp4".
        final File exportFile = new File(directory, System.currentTimeMillis() + "." + MimeTypeMap.getFileExtensionFromUrl(uriFromFile(context, file).toString()));

        try (FileInputStream in = new FileInputStream(file); FileOutputStream out = new FileOutputStream(exportFile)) {
            // Copies in 1 KB chunks until read returns -1; both streams are closed by
            // try-with-resources.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        }

        // 添加到媒体库: the scanner reads only file: URIs, which this legacy broadcast may carry.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(exportFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixels are allocated. If the file cannot
     * be decoded, BitmapFactory sets both sizes to -1; the 0 values apply only when an exception
     * is thrown.
     */
    @ReactMethod
    public void size(String path, Promise promise) {
        Uri uri = Uri.parse(path);
        String pathString = "file".equals(uri.getScheme()) ? uri.getPath() : path;
        File file = new File(pathString);
        WritableMap figure = Arguments.createMap();

        int width;
        int height;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(String.valueOf(file), options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (Exception e) {
            width = 0;
            height = 0;
        }
        figure.putInt("width", width);
        figure.putInt("height", height);
        promise.resolve(figure);
    }

    /**
     * The authority is the package name plus ".provider", and it must match a FileProvider
     * declared for the app, or getUriForFile throws. Below N, a plain file: URI is returned.
     */
    public static Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * http and https URIs are returned unchanged. A file: URI is reduced to its path, and any
     * other string is treated as a local path before going through uriFromFile.
     */
    public static Uri uriFromFilePath(Context context, String pathString) {
        Uri uri = Uri.parse(pathString);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return uri;
        } else {
            return uriFromFile(context, "file".equals(uri.getScheme()) ? new File(uri.getPath()) : new File(pathString));
        }
    }
}
