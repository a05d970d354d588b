/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Turns addresses into points and points into addresses with Android's Geocoder. */
public class GeocodeSearch {
  /** AMap's result code of a search that ran. */
  private static final int SUCCESS = 1000;

  /** Told of the answers of the asynchronous searches. */
  public interface OnGeocodeSearchListener {
    void onRegeocodeSearched(RegeocodeResult result, int rCode);

    void onGeocodeSearched(GeocodeResult result, int rCode);
  }

  private final Geocoder geocoder;
  private OnGeocodeSearchListener listener;

  public GeocodeSearch(Context context) throws AMapException {
    geocoder = new Geocoder(context, Locale.getDefault());
  }

  public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
    this.listener = listener;
  }

  /** The city and address of a point; blocks. */
  public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
    try {
      List<Address> addresses = geocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
      if (addresses == null || addresses.isEmpty()) {
        throw new AMapException("no address for the point");
      }
      return new RegeocodeAddress(addresses.get(0).getLocality(), addresses.get(0).getAddressLine(0));
    } catch (IOException e) {
      throw new AMapException(e.getMessage());
    }
  }

  /** Finds an address on a worker thread and answers on the main thread. */
  public void getFromLocationNameAsyn(GeocodeQuery query) {
    new Thread(() -> {
      List<GeocodeAddress> found = new ArrayList<>();
      try {
        String name = query.city == null ? query.locationName : query.locationName + ", " + query.city;
        List<Address> addresses = geocoder.getFromLocationName(name, 1);
        if (addresses != null) {
          for (Address address : addresses) {
            found.add(new GeocodeAddress(new LatLonPoint(address.getLatitude(), address.getLongitude())));
          }
        }
      } catch (IOException e) {
        // answered with no address
      }
      new Handler(Looper.getMainLooper()).post(() -> {
        if (listener != null) {
          listener.onGeocodeSearched(new GeocodeResult(found), SUCCESS);
        }
      });
    }).start();
  }
}
