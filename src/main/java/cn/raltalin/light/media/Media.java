/*
 * React Native module that opens camera, gallery, cropper and file-picker flows and reports their
 * outcome to JavaScript as media-select-end or media-select-error events. show() or crop() stores
 * the options, action and a fresh result array in instance fields. onActivityResult later reads
 * those fields and branches on the request code to turn the returned intent into result maps. A
 * call must therefore come before the activity result it handles, and a new call replaces the
 * state of any pending one.
 */
package cn.raltalin.light.media;

import android.app.Activity;
import android.content.Intent;

import cn.raltalin.light.util.Constant;
import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.MapUtil;
import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Objects;

public class Media extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Static, so the context set by the most recently constructed module is shared by all
     * instances.
     */
    private static ReactContext context;
    private static final String TAG = "media";
    private String action;
    private String path;
    private ReadableMap params;
    /**
     * Filled through LocationUtil before an image capture and read by CaptureUtil when the image
     * comes back; show() resets it.
     */
    private HashMap locations = new HashMap();
    /**
     * Holds the maps from the last completed step. The crop branch copies entry 0 so that the
     * other fields of the pre-crop item are kept.
     */
    private WritableArray result = Arguments.createArray();

    public Media(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // Registering makes this module receive onActivityResult for activities started through
        // this context.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "Media";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult");
        // With no stored params, or when the user cancelled, nothing is emitted unless the intent
        // has an exception extra, which becomes a media-select-error event.
        if (params == null || resultCode == Activity.RESULT_CANCELED) {
            if (data == null || !data.hasExtra("exception")){
                return;
            }
            WritableMap eventResult = Arguments.createMap();
            eventResult.putString("type", "media-exception");
            EventSender.emit(context, "media-select-error",eventResult);
            return;
        }

        // A missing saveAsset key counts as false.
        Boolean saveAssets = params.hasKey("saveAsset") && params.getBoolean("saveAsset");
        // capture image
        if (requestCode == Constant.MEDIA_REQUEST_CAPTURE_IMAGE) {
            Boolean cropping = params.hasKey("cropping") && params.getBoolean("cropping");
            // The path used here is the one captureImage returned in show().
            result = new CaptureUtil().getImageResult(context, locations, params, path);
            // With cropping on, nothing is emitted here; the crop request branch below sends the
            // result once the cropper returns.
            if (cropping && params.getBoolean("cropping") && result.size()>0){
                String sourcePath = result.getMap(0).getString("path");
                new CroppingUtil().crop(context, Objects.requireNonNull(sourcePath), params);
                return;
            }
            Logger.d(TAG, "onActivityResult-takePhoto", result);
            // An empty result sends only the bare event that follows.
            if (result.size() != 0) {
                if (saveAssets) {
                    String imgPath = result.getMap(0).getString("path");
                    FileUtil.saveOriginalImage(context, imgPath);
                }
                WritableMap eventResult = Arguments.createMap();
                eventResult.putMap("result", new MapUtil().copy(result.getMap(0)));
                EventSender.emit(context, "media-select-end",eventResult);
            }
            // A media-select-end event without a result key is sent after any result event in this
            // branch.
            WritableMap eventResults = Arguments.createMap();
            EventSender.emit(context, "media-select-end",eventResults);
        }

        // capture video
        if (requestCode == Constant.MEDIA_REQUEST_CAPTURE_VIDEO) {
            result = new CaptureUtil().getVideoResult(context, data);
            Logger.d(TAG, "onActivityResult-takeVideo", result);
            if(result.size() != 0){
                if (saveAssets) {
                    String videoPath = result.getMap(0).getString("path");
                    FileUtil.saveOriginalImage(context, videoPath);
                }
                WritableMap eventResult = Arguments.createMap();
                eventResult.putMap("result", new MapUtil().copy(result.getMap(0)));
                EventSender.emit(context, "media-select-end",eventResult);
            }
            WritableMap eventResults = Arguments.createMap();
            EventSender.emit(context, "media-select-end",eventResults);
        }

        // pick media
        if (requestCode == Constant.MEDIA_REQUEST_PICK) {
            // PickerUtil hands its result to the callback, and this branch emits nothing itself.
            // The callback passes entry 0 to the cropper, whose outcome arrives under the crop
            // request code.
            new PickerUtil().getResult(context, data, params, result -> {
                        this.result = (WritableArray) result;
                        String sourcePath = this.result.getMap(0).getString("path");
                        new CroppingUtil().crop(context, Objects.requireNonNull(sourcePath), params);
                    }
            );
        }

        // crop
        if (requestCode == Constant.MEDIA_REQUEST_CROP) {
            String croppingPath = new CroppingUtil().getResult(resultCode, data);
            // A null path from the cropper produces only a bare end event.
            if (croppingPath == null) {
                Logger.d(TAG, "onActivityResult-crop");
                WritableMap eventResults = Arguments.createMap();
                EventSender.emit( context, "media-select-end",eventResults);
                return;
            }
            // Saving after a crop happens only when the action is capture. It is "crop" after
            // crop() and "pick" after a gallery pick.
            if (action.equals("capture") && saveAssets) {
                FileUtil.saveOriginalImage(context, croppingPath);
            }
            // Copies the pre-crop entry, for example a captured image's map, and replaces only its
            // path with the cropped file.
            WritableMap resultMap = new MapUtil().copy(result.getMap(0));
            resultMap.putString("path", croppingPath);
            WritableMap eventResult = Arguments.createMap();
            eventResult.putMap("result", resultMap);
            EventSender.emit(context, "media-select-end",eventResult);
            WritableMap eventResults = Arguments.createMap();
            EventSender.emit(context, "media-select-end",eventResults);
            Logger.d(TAG, "onActivityResult-crop success", resultMap);
        }

        // pick file
        if (requestCode == Constant.MEDIA_REQUEST_FILEPICK) {
            result = new FilePickerUtil().getFileResult(context, data);
            Logger.d(TAG, "onActivityResult-pickFile", result);
            if(result.size() != 0){
                // Each picked file gets its own event, followed by one bare end event.
                for (int i=0;i<result.size();i++) {
                    WritableMap eventResult = Arguments.createMap();
                    eventResult.putMap("result", new MapUtil().copy(result.getMap(i)));
                    EventSender.emit(context, "media-select-end",eventResult);
                }
            }
            WritableMap eventResults = Arguments.createMap();
            EventSender.emit(context, "media-select-end",eventResults);
        }
    }

    @ReactMethod
    public void show(ReadableMap options) {
        Logger.d(TAG, "show media", options);
        // Resets the state so that a previous request's results and locations do not carry into
        // this one.
        result = Arguments.createArray();
        locations = new HashMap();
        this.params = options;
        try {
            String action = options.getString("action");
            String type = options.getString("type");
            String cameraType = options.getString("cameraType");
            String map = options.getString("map");
            Boolean location = options.hasKey("location") && options.getBoolean("location");
            this.action = action;
            if ("capture".equals(action)) {
                if ("image".equals(type)) {
                    // The location lookup runs only for image capture and is started before the
                    // camera opens.
                    if (location) {
                        new LocationUtil().getCity(context, map, locations, null);
                    }
                    // Kept for onActivityResult, because the image result is built from this path
                    // and not from the returned intent.
                    this.path = new CaptureUtil().captureImage(context, cameraType);
                }
                if ("video".equals(type)) {
                    new CaptureUtil().captureVideo(context, options);
                }
            }

            if ("pick".equals(action)) {
                new PickerUtil().pick(context, options);
            }

            if ("file".equals(action)) {
                new FilePickerUtil().show(context);
            }
        } catch (MediaException e) {
            Logger.e(TAG, e);
        }
    }

    @ReactMethod
    public void crop(ReadableMap options, Promise promise) {
        Logger.d(TAG, "crop", options);
        // Replacing params makes request 108 handle the crop with these options. The promise
        // settles once the cropper is opened; the outcome arrives as media-select-end events.
        params = options;
        action = "crop";
        // A missing path makes requireNonNull throw below, before the promise settles.
        String sourcePath = options.getString("path");
        // The source entry that request 108 copies is the image itself.
        WritableMap source = Arguments.createMap();
        source.putString("path", sourcePath);
        result = Arguments.createArray();
        result.pushMap(source);
        new CroppingUtil().crop(context, Objects.requireNonNull(sourcePath), options);
        promise.resolve(null);
    }

    /**
     * Left empty; the ActivityEventListener interface requires it.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }
}
