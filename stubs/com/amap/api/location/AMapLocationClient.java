/*
 * Stand-in for AMap's Android SDK (not the real package; it fronts a GPS device, a map renderer
 * and AMap's servers): called members only, on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Gives fixes from the GPS and network providers of LocationManager, with the city and address
 * that Geocoder finds for them, on the main thread.
 */
public class AMapLocationClient {
  /** AMap's code for a fix that failed for want of a location permission or provider. */
  private static final int ERROR_NO_LOCATION = 12;
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final LocationListener updates = this::deliver;
  private AMapLocationListener listener;
  private AMapLocationClientOption option = new AMapLocationClientOption();
  private boolean started;

  public AMapLocationClient(Context context) throws Exception {
    this.context = context.getApplicationContext();
  }

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
  }

  public void setLocationListener(AMapLocationListener listener) {
    this.listener = listener;
  }

  public AMapLocationClientOption getLocationOption() {
    return option;
  }

  public void setLocationOption(AMapLocationClientOption option) {
    this.option = option;
  }

  /** Gives the newest known fix at once, then each new one until stopped (one only if once). */
  public void startLocation() {
    handler.post(() -> {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      started = true;
      try {
        Location latest = null;
        for (String provider : PROVIDERS) {
          Location known = manager.getLastKnownLocation(provider);
          if (known != null && (latest == null || known.getTime() > latest.getTime())) {
            latest = known;
          }
        }
        if (latest != null) {
          deliver(latest);
        }
        if (started) {
          for (String provider : PROVIDERS) {
            manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
          }
        }
      } catch (SecurityException | IllegalArgumentException e) {
        started = false;
        if (listener != null) {
          listener.onLocationChanged(new AMapLocation(ERROR_NO_LOCATION, e.getMessage()));
        }
      }
    });
  }

  public void stopLocation() {
    started = false;
    handler.post(() -> ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates));
  }

  public void onDestroy() {
    stopLocation();
    listener = null;
  }

  private void deliver(Location location) {
    if (!started) {
      return;
    }
    if (option.isOnceLocation()) {
      stopLocation();
    }
    AMapLocation result = new AMapLocation(location);
    try {
      List<Address> addresses = new Geocoder(context, Locale.getDefault())
          .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (addresses != null && !addresses.isEmpty()) {
        result.setCity(Objects.toString(addresses.get(0).getLocality(), ""));
        result.setAddress(Objects.toString(addresses.get(0).getAddressLine(0), ""));
      }
    } catch (IOException e) {
      // The fix stands without its address.
    }
    if (listener != null) {
      listener.onLocationChanged(result);
    }
  }
}
