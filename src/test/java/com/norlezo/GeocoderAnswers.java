package com.norlezo;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the device's geocoding service for tests (use with @Config(shadows = GeocoderAnswers.class)):
 * every Geocoder that the app makes answers the point set here with its address, and a place name with
 * the point set for it, or nothing; while offline, the lookup of a point fails as without a network.
 */
@Implements(Geocoder.class)
public class GeocoderAnswers {
  private static final List<Address> here = new ArrayList<>();
  private static final Map<String, Address> places = new HashMap<>();
  public static boolean offline;

  public static void here(double latitude, double longitude, String city, String line) {
    here.clear();
    here.add(address(latitude, longitude, city, line));
  }

  public static void place(String name, double latitude, double longitude) {
    places.put(name, address(latitude, longitude, null, name));
  }

  private static Address address(double latitude, double longitude, String city, String line) {
    Address address = new Address(Locale.getDefault());
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    address.setLocality(city);
    address.setAddressLine(0, line);
    return address;
  }

  @Implementation
  protected static boolean isPresent() {
    return true;
  }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws java.io.IOException {
    if (offline) {
      throw new java.io.IOException("no network");
    }
    List<Address> found = new ArrayList<>();
    for (Address address : here) {
      if (Math.abs(address.getLatitude() - latitude) < 0.001 && Math.abs(address.getLongitude() - longitude) < 0.001) {
        found.add(address);
      }
    }
    return found;
  }

  @Implementation
  protected List<Address> getFromLocationName(String locationName, int maxResults) {
    List<Address> found = new ArrayList<>();
    if (places.containsKey(locationName)) {
      found.add(places.get(locationName));
    }
    return found;
  }
}
