/*
 * Exposes a drawing view to React Native as "GraffitiView" and lets script code save or clear a
 * particular instance through an id it assigns with the viewId prop. Each created view reports the
 * end of a stroke to script as an onDraw event. setViewId stores the view in a concurrent map
 * under that id, save and clear look it up there, and onDropViewInstance removes it again. A view
 * can only be saved or cleared after its viewId prop has been set.
 */
package cn.raltalin.light.graffiti;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraffitiSignManager extends SimpleViewManager<GraffitiImageView> {
  private static final String TAG = "graffiti";
  private static final String E_GRAFFITI_SIGN_ERROR = "E_GRAFFITI_SIGN_ERROR";

  private final ReactApplicationContext context;
  /**
   * Keys are viewId strings supplied by script; values are the live views registered through
   * setViewId.
   */
  private final Map<String, GraffitiImageView> views = new ConcurrentHashMap<>();

  public GraffitiSignManager(ReactApplicationContext context) {
    this.context = context;
  }

  @Override
  protected GraffitiImageView createViewInstance(@NonNull ThemedReactContext context) {
    Logger.d(TAG, "createViewInstance");
    GraffitiImageView view = new GraffitiImageView(context);
    view.setGraffitiStateChangeListener(state -> {
      // Only the end state is forwarded; every other state change is ignored.
      if (state == GraffitiImageView.GraffitiStateChangeListener.GRAFFITI_STATE_END) {
        Logger.d(TAG, "graffiti end");
        // The event is addressed by the view's React tag and carries an empty map; its name must
        // match the key exported in getExportedCustomDirectEventTypeConstants.
        context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onDraw", Arguments.createMap());
      }
    });

    return view;
  }

  @Override
  public void onDropViewInstance(@NonNull GraffitiImageView view) {
    super.onDropViewInstance(view);
    // The entry is removed by value, since the view itself does not hold the id it was registered
    // under.
    views.values().remove(view);
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Maps the native onDraw event to the onDraw prop, so a component's onDraw callback receives
    // it.
    return MapBuilder.<String, Object>builder()
      .put("onDraw",
        MapBuilder.of("registrationName", "onDraw"))
      .build();
  }

  @ReactProp(name = "viewId")
  public void setViewId(GraffitiImageView view, String viewId) {
    // The paint colour is reset to black each time this prop is set.
    view.getPaint().setColor(Color.BLACK);
    views.put(viewId, view);
  }

  @ReactMethod
  public void save(String viewId, Promise promise) {
    Logger.d(TAG, "save");
    Bitmap bitmap = views.get(viewId).save();

    try {
      // The promise resolves with whatever FileUtil.saveImageToFile returns for this bitmap, or
      // rejects with E_GRAFFITI_SIGN_ERROR on an IOException.
      promise.resolve(FileUtil.saveImageToFile(context, bitmap, 1, "Images"));
    } catch (IOException e) {
      Logger.e(TAG, e);
      promise.reject(E_GRAFFITI_SIGN_ERROR, e.getMessage(), e);
    }
  }

  @ReactMethod
  public void clear(String viewId) {
    Logger.d(TAG, "clear");
    // Clearing touches the view, so it is posted to the UI queue thread; the map lookup also
    // happens there, after this method has returned.
    context.runOnUiQueueThread(() -> views.get(viewId).clear());
  }

  @NonNull
  @Override
  public String getName() {
    return "GraffitiView";
  }
}
