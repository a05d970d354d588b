/*
 * Shows the device's position on an AMap 2D map and reports the fix, and optionally its distance
 * to a store, back to the launching activity through the result intent. setupMap reads the store
 * details from the launching intent's extras and wires the buttons. When the map enables its
 * location source it calls activate, which starts a high-accuracy location client whose fixes
 * arrive in onLocationChanged. Each good fix either computes the distance directly from store
 * coordinates or geocodes the store address asynchronously, and computedDistance writes address,
 * coordinates and distance into the launching intent. The finish button returns that intent with
 * RESULT_OK; location, geocode and setup failures return RESULT_CANCELED with an AMapException
 * extra.
 */
package com.norlezo.amap;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.raltalin.light.util.Constant;
import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.I18n;
import cn.raltalin.light.util.logger.Logger;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.norlezo.R;

import java.util.HashMap;

public class AMapActivity extends AppCompatActivity implements
  GeocodeSearch.OnGeocodeSearchListener,
  LocationSource, AMapLocationListener {
  // 高德地图
  private MapView mapView;
  private TextView text;
  private Button btn;
  /**
   * Latest successful fix. onGeocodeSearched reads it when the asynchronous geocode answers, so it
   * may be newer than the fix that started the query.
   */
  private LatLng curLatLng;

  private String storeName;

  private String storeAddress;
  /**
   * Comma-separated store coordinates. When non-empty it takes precedence, and storeAddress is
   * then never geocoded.
   */
  private String storeGPS;

  /**
   * Address of the most recent fix, shown in the distance text and copied into the result.
   */
  private String locationText;

  private GeocodeSearch geocoderSearch;
  private AMapLocationClient locationClient;

  private String photoPath;

  private String cameraType;

  private com.amap.api.maps2d.AMap aMap;
  /**
   * Non-null only between activate and deactivate; onLocationChanged ignores fixes while it is
   * null.
   */
  private LocationSource.OnLocationChangedListener listener;
  private Marker locMarker;
  private Circle circle;
  private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
  /**
   * An alpha of 11 out of 255 keeps the accuracy circle's fill nearly transparent, while the
   * outline uses 180.
   */
  private static final int FILL_COLOR = Color.argb(11, 0, 0, 180);

  /**
   * Set by the first out-of-range fix, so the warning dialog appears at most once per activity
   * even though every fix recomputes the distance.
   */
  private boolean isToastCheckDistance;
  private Boolean skipTakePhoto;

  /**
   * Allowed distance in metres; 0, the value when the extra is absent, disables the range check in
   * computedDistance.
   */
  private int checkDistance;
  private static final I18n i18n = I18n.Companion.share();
  private static final String TAG = "amap";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_amap);
    try {
      // The privacy consent calls run before any AMap client is constructed, which the SDK
      // requires.
      AMapLocationClient.updatePrivacyShow(this, true, true);
      AMapLocationClient.updatePrivacyAgree(this, true);
      setupMap(savedInstanceState);
    } catch (com.amap.api.services.core.AMapException e) {
      Intent intent = new Intent();
      AMapException exception = new AMapException(e.getErrorCode(), e.getMessage());
      intent.putExtra("exception", exception);
      setResult(RESULT_CANCELED, intent);
      Logger.e(TAG, exception);
      Logger.e(TAG, e);
      finish();
    }
  }

  private void setupMap(Bundle savedInstanceState) throws com.amap.api.services.core.AMapException {

    mapView = findViewById(R.id.map);
    text = findViewById(R.id.txt);
    btn = findViewById(R.id.btn);
    btn.setText(i18n.t("finish_check"));
    text.setText(i18n.t("positioning"));
    ImageButton xbtn = findViewById(R.id.xbtn);

    // MapView needs its lifecycle forwarded, and onCreate must run before getMap returns a usable
    // map.
    mapView.onCreate(savedInstanceState);
    geocoderSearch = new GeocodeSearch(this);
    geocoderSearch.setOnGeocodeSearchListener(this);
    if (aMap == null) {
      Logger.d(TAG, "init map");
      aMap = mapView.getMap();
      MyLocationStyle myLocationStyle = new MyLocationStyle();
      myLocationStyle.myLocationType(2);
      myLocationStyle.interval(2000);
      aMap.setMyLocationStyle(myLocationStyle);
      // Registering this as the location source makes the map call activate when my-location is
      // enabled on the next line, and deactivate later.
      aMap.setLocationSource(this);
      aMap.setMyLocationEnabled(true);
      UiSettings settings = aMap.getUiSettings();
      settings.setZoomControlsEnabled(false);
      settings.setScaleControlsEnabled(true);
    }

    Intent intent = getIntent();
    storeAddress = intent.getStringExtra("storeAddress");
    cameraType = intent.getStringExtra("cameraType");
    storeGPS = intent.getStringExtra("storeGPS");
    if (intent.hasExtra("checkDistance")) {
      // The extra is read as a String and parsed, so it must hold a decimal integer such as "500".
      checkDistance = Integer.parseInt(intent.getStringExtra("checkDistance"));
    } else {
      checkDistance = 0;
    }
    storeName = intent.getStringExtra("storeName");
    skipTakePhoto = intent.getBooleanExtra("skipTakePhoto", false);


    btn.setOnClickListener(v -> {
      // Disabling the button blocks repeat taps, and stopping location keeps later fixes from
      // rewriting the extras after the result is set.
      btn.setEnabled(false);
      FileUtil.removeEmptyFile(photoPath);
      locationClient.stopLocation();
      // The launching intent itself is returned; its extras were filled by onLocationChanged or
      // computedDistance.
      setResult(RESULT_OK, intent);
      finish();
    });

    // Closes without setting a result here.
    xbtn.setOnClickListener(v -> finish());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // For the capture request, the photo path is returned only when the file is non-empty. A cancelled
    // capture re-enables the button and resumes locating.
    if (requestCode == Constant.AMAP_REQUEST_CAPTURE_IMAGE) {
      Logger.d(TAG, "take photo path: " + photoPath + ",requestCode: " + requestCode);

      if (resultCode == RESULT_OK) {
        Intent intent = this.getIntent();

        if (!FileUtil.isEmptyFile(photoPath)) {
          intent.putExtra("path", photoPath);
          setResult(RESULT_OK, intent);
        } else {
          setResult(RESULT_CANCELED, intent);
        }
        finish();
      } else {
        btn.setEnabled(true);
        locationClient.startLocation();
      }
    }
  }

  //----------------------------定位---------------------------------------
  @Override
  public void onLocationChanged(AMapLocation aMapLocation) {
    if (listener != null && aMapLocation != null) {
      int errorCode = aMapLocation.getErrorCode();
      // Only error code 0 counts as a usable fix; any other code ends the activity.
      if (errorCode == 0) {
        curLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        addMarker(curLatLng);
        addCircle(curLatLng, aMapLocation.getAccuracy());
        // Zooms to level 17 around the fix over a 1000 ms animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(curLatLng, 17);
        aMap.animateCamera(cameraUpdate, 1000, null);

        locationText = aMapLocation.getAddress();
        if (!TextUtils.isEmpty(storeGPS)) {
          // storeGPS is "longitude,latitude"
          double latitude = Double.parseDouble(storeGPS.split(",")[1]);
          double longitude = Double.parseDouble(storeGPS.split(",")[0]);
          // For "121.47,31.23" the split gives latitude 31.23 and longitude 121.47.
          LatLng storeLatLng = new LatLng(latitude, longitude);
          computedDistance(storeLatLng, curLatLng);
        } else {
          if (!TextUtils.isEmpty(storeAddress)) {
            // A new asynchronous query is sent on every fix; its answer arrives in
            // onGeocodeSearched.
            GeocodeQuery geocodeQuery = new GeocodeQuery(storeAddress, null);
            geocoderSearch.getFromLocationNameAsyn(geocodeQuery);
          }
        }

        // Re-enables the finish button, which its click handler disables.
        btn.setEnabled(true);
        Logger.i("AmapLocation", aMapLocation.toStr());

        // Without a store address or coordinates, the fix itself is written into the result;
        // with them, computedDistance writes it with the distance.
        if (TextUtils.isEmpty(storeAddress) && TextUtils.isEmpty(storeGPS)) {
          text.setText(locationText);

          Intent intent = this.getIntent();
          // Extras go onto the launching intent, which the finish button returns unchanged.
          intent.putExtra("address", aMapLocation.getAddress());
          intent.putExtra("latitude", aMapLocation.getLatitude());
          intent.putExtra("longitude", aMapLocation.getLongitude());
        }
        Logger.d(TAG, "onLocationChanged" + aMapLocation.toStr());
      } else {
        Intent intent = new Intent();
        // AMapException turns the location error code into a named code for the caller.
        AMapException exception = new AMapException(aMapLocation.getErrorCode(), aMapLocation.getErrorInfo());
        intent.putExtra("exception", exception);
        setResult(RESULT_CANCELED, intent);
        Logger.e(TAG, exception);
        finish();
      }
    }
  }

  @Override
  public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    // Only the first geocode match is used. A null or empty result ends the activity with code -1,
    // which maps to GET_DISTANCE_ERROR.
    if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
      geocodeResult.getGeocodeAddressList().size() > 0) {
      GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
      LatLng storeLatLng = new LatLng(address.getLatLonPoint().getLatitude(),
        address.getLatLonPoint().getLongitude());
      computedDistance(storeLatLng, curLatLng);
    } else {
      Intent intent = new Intent();
      AMapException exception = new AMapException(-1, "距离获取失败");
      intent.putExtra("exception", exception);
      setResult(RESULT_CANCELED, intent);
      Logger.e(TAG, exception);
      finish();
    }
  }

  @Override
  public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

  }

  private void computedDistance(LatLng storeLatLng, LatLng curLatLng) {
    // Straight-line distance in metres between the current fix and the store.
    float distance = AMapUtils.calculateLineDistance(curLatLng, storeLatLng);
    Intent intent = this.getIntent();
    intent.putExtra("distance", distance);

    // With checkDistance 500, a distance of 620.4 shows the dialog once, while 480 or a
    // checkDistance of 0 shows nothing.
    if (checkDistance > 0 && distance > checkDistance && !isToastCheckDistance) {
      isToastCheckDistance = true;

      new AlertDialog.Builder(this)
        .setTitle(i18n.t("warn"))
        .setMessage(i18n.t("distance_outofrange", new HashMap<String, String>() {{
          put("store", storeName);
          put("range", String.valueOf(checkDistance));
        }}))
        .setPositiveButton(i18n.t("ok"), (dialogInterface, i) -> {
        })
        .show();

      Logger.d(TAG, "onDistanceOut "+",distance: " + distance + " ,checkDistance:" + checkDistance);
    }
    text.setText(i18n.t("distance", new HashMap<String, String>() {{
      put("address", locationText);
      // Rounds to two decimals: 1234.567 becomes Math.round(123456.7) = 123457, and dividing the
      // float by 100 gives 1234.57.
      put("distance", String.valueOf((float) Math.round(distance * 100) / 100));
    }}));
    Logger.i("AmapGeocode", "获取距离成功");
    // These extras are overwritten on every fix, so finishing returns the values from the latest
    // one.
    intent.putExtra("address", locationText);
    intent.putExtra("latitude", curLatLng.latitude);
    intent.putExtra("longitude", curLatLng.longitude);
    intent.putExtra("distance", distance);
  }

  /**
   * 激活定位
   */
  @Override
  public void activate(OnLocationChangedListener onLocationChangedListener) {
    // The listener is stored before the client check, so fixes are accepted again even when a
    // client already exists.
    listener = onLocationChangedListener;
    // The client is created only once; a later activate reuses it until deactivate clears it.
    if (locationClient == null) {
      try {
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        locationClient = new AMapLocationClient(this);
      } catch (Exception e) {
        Intent intent = new Intent();
        // A construction failure is reported with code -1, which AMapException maps to
        // GET_DISTANCE_ERROR.
        AMapException exception = new AMapException(-1, e.getMessage());
        intent.putExtra("exception", exception);
        setResult(RESULT_CANCELED, intent);
        Logger.e(TAG, exception);
        Logger.e(TAG, e);
        finish();
        return;
      }
      // The listener is attached before startLocation so the first fix is delivered.
      locationClient.setLocationListener(this);
      AMapLocationClientOption locationOption = new AMapLocationClientOption();
      //高精度定位
      locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
      locationClient.setLocationOption(locationOption);
      //启动定位
      locationClient.startLocation();
    }
  }

  private void addMarker(LatLng latlng) {
    // The marker is placed at the first fix only; later fixes do not move it.
    if (locMarker != null) {
      return;
    }
    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
      R.drawable.gps_point);
    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
    MarkerOptions options = new MarkerOptions();
    options.icon(descriptor);
    // Centres the icon on the coordinate instead of hanging it from its bottom edge.
    options.anchor(0.5f, 0.5f);
    options.position(latlng);
    locMarker = aMap.addMarker(options);
  }

  private void addCircle(LatLng latlng, double radius) {
    // The circle is drawn once, with the first fix's accuracy as its radius in metres, and is not
    // updated afterwards.
    if (circle != null) {
      return;
    }
    CircleOptions options = new CircleOptions();
    options.strokeWidth(1f);
    options.fillColor(FILL_COLOR);
    options.strokeColor(STROKE_COLOR);
    options.center(latlng);
    options.radius(radius);
    circle = aMap.addCircle(options);
  }

  @Override
  public void deactivate() {
    listener = null;
    if (locationClient != null) {
      locationClient.stopLocation();
      locationClient.onDestroy();
    }
    // Clearing the client lets the next activate build a fresh one.
    locationClient = null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    FileUtil.removeEmptyFile(photoPath);
    if (mapView != null) {
      mapView.onDestroy();
    }
    // The client is null here if deactivate already released it.
    if (locationClient != null) {
      locationClient.onDestroy();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // mapView stays null if onCreate failed before setupMap ran, so each lifecycle forward checks
    // it.
    if (mapView != null) {
      mapView.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }
}
