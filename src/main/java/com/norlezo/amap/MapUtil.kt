/*
 * Converts between React Native maps and Android intent extras, and resolves the device position
 * into a map carrying an address. locate first takes the most accurate last-known fix from the
 * enabled providers. If there is none, it requests updates from network and GPS and races them
 * against a 5-second timer. An AtomicBoolean lets only the first of these invoke the callback.
 * getCurrentLocation builds on locate, reverse-geocodes the fix with Geocoder, and reports either
 * a success map or an exception.
 */
package com.norlezo.amap

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import cn.raltalin.light.util.logger.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.io.IOException

class MapUtil {
    private var tag = "gmap"

    fun toIntent(readableMap: ReadableMap, intent: Intent) {
        Logger.d(tag, "to intent")
        intent.putExtra("storeAddress", readableMap.getString("storeAddress"))
        intent.putExtra("storeGPS", readableMap.getString("storeGPS"))
        intent.putExtra("storeName", readableMap.getString("storeName"))
        intent.putExtra("cameraType", readableMap.getString("cameraType"))
        if (readableMap.hasKey("checkDistance")) {
            intent.putExtra("checkDistance", readableMap.getString("checkDistance"))
        }
        // checkDistance is copied only when present, while skipTakePhoto always gets an extra,
        // defaulting to false.
        if (readableMap.hasKey("skipTakePhoto")) {
            intent.putExtra("skipTakePhoto", readableMap.getBoolean("skipTakePhoto"))
        } else {
            intent.putExtra("skipTakePhoto", false)
        }
    }

    /**
     * Absent coordinates become 0.0. distance is read as a Float extra and widened to Double, so
     * the sender must store it as a float.
     */
    fun toAddressMap(intent: Intent, map: WritableMap) {
        Logger.d(tag, "to address map")
        map.putString("address", intent.getStringExtra("address"))
        map.putString("path", intent.getStringExtra("path"))
        map.putDouble("latitude", intent.getDoubleExtra("latitude", 0.0))
        map.putDouble("longitude", intent.getDoubleExtra("longitude", 0.0))
        map.putDouble("distance", intent.getFloatExtra("distance", 0.0f).toDouble())
    }

    /**
     * 定位检测
     *
     */
    fun locate(context: Context, callback: (Location?) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // update from last known location
        var location: Location? = null
        // Only enabled providers are tried; the fix with the smaller accuracy radius wins, e.g. 20
        // m replaces 100 m.
        manager.getProviders(true).forEach {
            Logger.d(tag, "try $it")
            manager.getLastKnownLocation(it)?.apply {
                if (location == null || accuracy < location!!.accuracy) {
                    Logger.d(tag, "use location ${accuracy}")
                    location = this
                }
            } ?: Logger.d(tag, "location is null")
        }

        // notify callback
        location?.also {
            Logger.d(tag, "locate success")
            // Returning here ends locate, so no listener or timer is created when a cached fix
            // exists.
            return callback(it)
        }

        // OK request location
        // Set once, by the first fix or the timeout, which may come on two threads at once.
        val done = AtomicBoolean(false)
        // The timer is nullable so the listener can drop it after the first fix; the timeout task
        // reads the same variable.
        var timer: Timer? = Timer()

        Logger.d(tag, "create listener")
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Logger.d(tag, "on location changed")
                // Cancelling stops a pending timeout, but the timeout may already be running, so
                // the done flag below still decides who answers.
                timer?.cancel()
                timer?.purge()
                timer = null
                Logger.d(tag, "clear timer")
                // Only the first fix passes; later fixes from the other provider are ignored once
                // updates are removed.
                if (done.compareAndSet(false, true)) {
                    manager.removeUpdates(this)
                    callback(location)
                    Logger.d(tag, "locate success")
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Logger.d(tag, "onStatusChanged $provider $status")
            }

            override fun onProviderEnabled(provider: String) {
                Logger.d(tag, "onProviderEnabled $provider")
            }

            override fun onProviderDisabled(provider: String) {
                Logger.d(tag, "onProviderDisabled $provider")
            }
        }

        Logger.d(tag, "set timer")
        // One-shot task after 5000 ms; it answers null if no fix has claimed the done flag.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                Logger.d(tag, "locate timeout 5s")
                // The timer's thread ends with its only task.
                timer?.cancel()
                if (done.compareAndSet(false, true)) {
                    manager.removeUpdates(listener)
                    callback(null)
                }
            }
        }, 5000L)

        Logger.d(tag, "request location updates")
        // A device may lack either provider; then the other, or the timeout, answers.
        if (LocationManager.NETWORK_PROVIDER in manager.allProviders) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, listener)
        // Zero minimum time and distance deliver every fix. Without a Looper argument, updates
        // arrive on the calling thread's Looper, so the caller needs one.
        if (LocationManager.GPS_PROVIDER in manager.allProviders) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, listener)
    }

    fun getCurrentLocation(
        context: Context,
        success: (map: WritableMap) -> Unit,
        failed: (e: Exception) -> Unit
    ) {
        Logger.d(tag, "get current location")
        locate(context) {
            if (it == null) {
                Logger.d(tag, "location is null")
                // A null from locate, which happens on timeout, becomes an AMapException with code
                // -1.
                return@locate failed(AMapException(-1, "Get last known location failed"))
            }

            Logger.d(tag, "get geocoder")
            // Without a network or geocoding service the lookup throws, which fails the request.
            (try {
                // At most one address is requested.
                Geocoder(context, Locale.getDefault()).getFromLocation(it.latitude, it.longitude, 1)
            } catch (e: IOException) {
                return@locate failed(e)
            })?.apply {
                    if (size > 0) {
                        val map = Arguments.createMap()
                        val address = get(0)
                        // maxAddressLineIndex is -1 when the address has no lines, giving an empty
                        // string.
                        val addressLine = if (address.maxAddressLineIndex >= 0)
                            address.getAddressLine(0) else ""
                        var city = ""
                        if (address.adminArea != null) {
                            city = address.adminArea
                        }
                        // locality overrides adminArea, so with both present the city is the
                        // locality.
                        if (address.locality != null) {
                            city = address.locality
                        }
                        map.putString("address", addressLine)
                        map.putString("city", city)

                        map.putDouble("latitude", it.latitude)
                        map.putDouble("longitude", it.longitude)

                        Logger.d(tag, "latitude" + it.latitude)
                        Logger.d(tag, "longitude" + it.longitude)
                        Logger.d(tag, "city " + city)
                        Logger.d(tag, "address " + addressLine)

                        return@locate success(map)
                    }
                }
            // Reached when the geocoder returns null or an empty list.
            Logger.d(tag, "address not found")
            return@locate failed(AMapException(-1, "Geocoder failed"))
        }
    }
}
