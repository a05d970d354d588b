/*
 * Stand-in for AMap's search SDK (not the real package; it fronts AMap's servers): called
 * members only, handing on to Android's Geocoder.
 */
package com.amap.api.services.geocoder;

/** The address found for a point (the app's listener takes it and reads nothing of it). */
public class RegeocodeResult {
}
