/*
 * Watches the shared media store for newly added images and videos and turns them into
 * "screen-captured-message" events sent through EventSender, with a "type" of "takePicture" or
 * "screenRecording". register starts a worker HandlerThread and attaches two content observers,
 * one to the external image collection and one to the external video collection. Their onChange
 * callbacks run on that thread and pass control to handleMediaContentChange or
 * handleVideoContentChange. The de-duplication state those handlers use (last path, last image
 * time, last video time) is kept in instance fields. unregister detaches the observers and stops
 * the thread, after which register can be called again.
 */
package com.norlezo.screenshot;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Date;

public class ScreenShot {
    private static final String TAG = "ScreenShot";
    /**
     * Single shared instance returned by getInstance; register and unregister on it control all
     * observing.
     */
    private static ScreenShot mInstance;
    /**
     * Also serves as the registered flag: it is non-null between register and unregister.
     */
    private ContentResolver mContentResolver;
    // 视频
    private MediaContentObserver mVideoExternalObserver;
    // 媒体库观察者
    private MediaContentObserver mExternalObserver;
    private MediaContentObserver mVideoInternalObserver;
    private MediaContentObserver mInternalObserver;

    /**
     * Path of the last image reported, so repeated change callbacks for the same file send only
     * one event.
     */
    private String currentPath = "";
    private Context mContext;

    /**
     * Columns read from the newest row; DATA holds the file path and DATE_ADDED holds the seconds
     * since the epoch at which the row was added.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    private static final String[] MEDIA_PROJECTIONS_16 = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    /**
     * 截屏依据中的路径判断关键字
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    /**
     * Time in milliseconds (DATE_ADDED times 1000) of the last reported image, used for the 3
     * second gap.
     */
    private Long imageTime = 0L;
    private HandlerThread screenShotThread;
    /**
     * Wall-clock time in milliseconds of the last accepted video change, used for the 1 second
     * gap.
     */
    private Long videoFirstTime = 0L;

    public static ScreenShot getInstance() {
        if (mInstance == null) {
            synchronized (ScreenShot.class) {
                mInstance = new ScreenShot();
            }
        }
        return mInstance;
    }

    /**
     * 注册
     */
    @SuppressLint("Range")
    public void register(Context context) {

        // A second register call while already registered does nothing, so observers are not
        // attached twice.
        if (mContentResolver != null) {
            return;
        }

        mContentResolver = context.getContentResolver();
        mContext = context;

        // 外部存储器内容观察者
        screenShotThread = new HandlerThread("ScreenShot");
        screenShotThread.start();

        // Both observers post onChange to this handler, so the two handlers run one at a time on
        // the worker thread, off the main thread.
        Handler workHandler = new Handler(screenShotThread.getLooper());

        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, workHandler);

        mVideoExternalObserver = new MediaContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, workHandler);

        // 注册内容观察者
        mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);

        // Both registrations pass true, so changes to rows under each collection URI are reported
        // too, not only changes to the URI itself.
        mContentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoExternalObserver);
    }

    /**
     * 取消注册
     */
    public void unregister() {
        // 删除内容观察者
        if (mContentResolver != null) {
            mContentResolver.unregisterContentObserver(mExternalObserver);

            mContentResolver.unregisterContentObserver(mVideoExternalObserver);

            // Clearing the resolver lets a later register run in full again.
            mContentResolver = null;
            // register starts a new one.
            screenShotThread.quitSafely();
        }
    }

    /**
     * 处理内容变化
     */
    private void handleVideoContentChange(Uri uri) {
        try {
            Long now = new Date().getTime();
            // Drops any video change within 1000 ms of the last accepted one; for example, after
            // one accepted at 10000 ms, a change at 10600 ms is dropped and a change at 11200 ms
            // is sent.
            if (now - videoFirstTime < 1000) {
                return;
            }
            // 小于 Android 10 不适配
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            } else {
                // On Android 10 and later the worker waits 500 ms before sending; this blocks only
                // the worker thread, and other changes queue behind it.
                Thread.sleep(500);
            }
            // now was read before the wait, so the 1 second window counts from the change, not
            // from the send.
            videoFirstTime = now;
            WritableMap params = Arguments.createMap();
            params.putString("type", "screenRecording");
            EventSender.emit(mContext, "screen-captured-message", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理内容变化
     */
    private void handleMediaContentChange(Uri uri) {
        Cursor cursor = null;
        try {
            // 适配android 8.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later, paging and sorting are passed as query arguments
                // (offset 0, limit 1, newest DATE_ADDED first), so at most one row comes back, the
                // latest.
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
                cursor = mContentResolver.query(uri, MEDIA_PROJECTIONS, queryArgs, null);
            } else {
                // Older versions put the same newest-first order and one-row limit into the
                // sort-order string.
                cursor = mContentResolver.query(uri, MEDIA_PROJECTIONS_16, null, null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            }

            // No cursor or no rows means there is nothing to check, and no event is sent.
            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                return;
            }

            // 获取各列的索引
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);

            // 获取行数据
            long dateAdded = cursor.getLong(dateAddedIndex);
            // Any failure while reading the columns is caught below; the event is then dropped,
            // and the cursor is still closed.
            String data = cursor.getString(dataIndex);

            // Only a path that names a screenshot counts, e.g. ".../Pictures/Screenshots/a.png",
            // not a camera photo or a saved download.
            boolean isScreenShot = false;
            // Every keyword is checked against the lower-cased path; a null path never matches.
            for (String keyword : KEYWORDS) {
                isScreenShot = isScreenShot || (data != null && data.toLowerCase().contains(keyword));
            }
            if (!isScreenShot) {
                return;
            }
            // 处理获取到的第一行数据
            if (currentPath.equals(data))//防止多个回调
            {
                Logger.d(TAG, "shot:文件名相同不同步:" + data);
                return;
            }
            //判断时间差
            if (System.currentTimeMillis() - dateAdded * 1000 > 8000) {
                // DATE_ADDED is in seconds, so it is scaled to milliseconds; an image added more
                // than 8 s ago is skipped. For example, added at 1,000,000 ms and checked at
                // 1,009,000 ms gives 9000 > 8000.
                Logger.d(TAG, "shot:时间差太大不同步:" + data);
                return;
            }
            // Skips images added less than 3 s after the last reported one; with imageTime at
            // 1,000,000 ms, an image at 1,002,000 ms is dropped and one at 1,003,000 ms is sent.
            if (dateAdded * 1000 - imageTime < 3000) {
                Logger.d(TAG, "shot:3s之内的截图不同步:" + data);
                return;
            }
            // Both de-duplication fields change only when an event is actually sent.
            imageTime = dateAdded * 1000;
            currentPath = data;
            WritableMap params = Arguments.createMap();
            params.putString("type", "takePicture");
            Logger.d(TAG, "shot:发送通知:" + data);
            EventSender.emit(mContext, "screen-captured-message", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //关闭
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Observer bound to one collection URI; the handler is chosen from the URI it was built with,
     * not from a URI passed by the system.
     */
    private class MediaContentObserver extends ContentObserver {
        private Uri mUri;

        MediaContentObserver(Uri uri, Handler handler) {
            super(handler);
            mUri = uri;

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // db内容更新时回调此方法
            // 根据Uri判断发生变化的是图片还是视频
            if (mUri.getPath().contains("image")) {
                // The image collection URI's path contains "image" and the video collection's path
                // does not, so each observer goes to its own handler.
                handleMediaContentChange(mUri);
            } else {
                handleVideoContentChange(mUri);
            }
        }
    }


}
