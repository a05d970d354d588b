/*
 * Bridges React Native maps and Android intents for a store-location camera flow, and resolves the
 * device's current position and address. toIntent and toAddressMap copy fixed keys between a
 * ReadableMap, an Intent and a WritableMap. locate answers at most once, either at once with the
 * most accurate cached fix or later with the first live fix or a null after five seconds.
 * getCurrentLocation chains locate with reverse geocoding and reports either success with a map of
 * address, city and coordinates, or failed with an exception.
 */
package cn.raltalin.light.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Address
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
    /**
     * Log tag shared by every message in this class.
     */
    internal var tag = "gmap"

    /**
     * The four store and camera strings are read without a hasKey check, unlike the two optional
     * keys below.
     */
    fun toIntent(readableMap: ReadableMap, intent: Intent) {
        Logger.d(tag, "to intent")
        intent.putExtra("storeAddress", readableMap.getString("storeAddress"))
        intent.putExtra("storeGPS", readableMap.getString("storeGPS"))
        intent.putExtra("storeName", readableMap.getString("storeName"))
        intent.putExtra("cameraType", readableMap.getString("cameraType"))

        if (readableMap.hasKey("checkDistance")) {
            intent.putExtra("checkDistance", readableMap.getString("checkDistance"))
        }

        // The else branch makes the receiving Intent always carry a skipTakePhoto boolean,
        // defaulting to false.
        if (readableMap.hasKey("skipTakePhoto")) {
            intent.putExtra("skipTakePhoto", readableMap.getBoolean("skipTakePhoto"))
        } else {
            intent.putExtra("skipTakePhoto", false)
        }

    }

    /**
     * Absent extras become null strings or 0.0; distance is stored as a Float extra and widened
     * here to double.
     */
    fun toAddressMap(intent: Intent, map: WritableMap) {
        Logger.d(tag, "to address map")
        map.putString("address", intent.getStringExtra("address"))
        map.putString("path", intent.getStringExtra("path"))
        map.putDouble("latitude", intent.getDoubleExtra("latitude", 0.0))
        map.putDouble("longitude", intent.getDoubleExtra("longitude", 0.0))
        map.putDouble("distance", intent.getFloatExtra("distance", 0f).toDouble())
    }

    /**
     * The caller must already hold location permission, or the LocationManager calls below throw
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun locate(context: Context, callback: (Location?) -> Unit) {
        val manager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are listed, so disabled ones are never asked for a cached fix.
        val providers: List<String> = manager.getProviders(true)
        var lastKnown: Location?
        var bestLocation: Location? = null
        for (provider in providers) {
            Logger.d(tag, "try $provider")
            lastKnown = manager.getLastKnownLocation(provider)
            if (lastKnown == null) {
                Logger.d(tag, "location is null")
                continue
            }
            // Accuracy is a radius in metres, so smaller is better; a 12 m fix replaces a 40 m
            // one, while a tie keeps the earlier provider.
            if (bestLocation == null || lastKnown.accuracy < bestLocation.accuracy) {
                Logger.d(tag, "use location ${lastKnown.accuracy}")
                bestLocation = lastKnown
            }
        }
        // A cached fix of any age is returned synchronously on the caller's thread, and no live
        // updates are requested.
        if (bestLocation != null) {
            Logger.d(tag, "locate success")
            callback(bestLocation)
        } else {
            // Nullable so the listener can drop it once a fix arrives; the timer task reads the
            // same variable.
            var timer: Timer? = Timer()
            // Whichever comes first, the first fix or the 5-second timeout (on two threads), sets
            // this and is the only path that invokes the callback.
            val done = AtomicBoolean(false)
            Logger.d(tag, "create listener")
            val listener: LocationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Logger.d(tag, "on location changed")
                    // Stops the pending timeout; the done flag still guards the case where the
                    // task is already running.
                    timer?.cancel()
                    timer?.purge()
                    timer = null
                    Logger.d(tag, "clear timer")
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
            // The task fires once after 5000 ms on the timer's own thread, so a null result
            // arrives there.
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
            // Zero interval and distance deliver every update; both providers share one listener,
            // so the first fix from either wins.
            // A device may lack either provider; then the other, or the timeout, answers.
            if (LocationManager.NETWORK_PROVIDER in manager.allProviders) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener)
            if (LocationManager.GPS_PROVIDER in manager.allProviders) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener)
        }
    }

    /**
     * Results reach success or failed exactly once, on whichever thread locate answered.
     */
    fun getCurrentLocation(context: Context, success: (WritableMap) -> Unit, failed: (Exception) -> Unit) {
        Logger.d(tag, "get current location")
        locate(context) {
            loc ->
            if (loc == null) {
                Logger.d(tag, "location is null")
                // A null location means the five-second wait ended with no fix.
                failed(AMapException(-1, "Get last known location failed"))
            } else {
                Logger.d(tag, "get geocoder")
                // Address text comes back in the device's default language.
                val geocoder = Geocoder(context, Locale.getDefault())
                // Without a network or geocoding service the lookup throws, which fails the request.
                val addressList: List<Address>? = try {
                    // Asks for at most one result, a blocking lookup on the thread that delivered
                    // the fix.
                    geocoder.getFromLocation(loc.latitude, loc.longitude, 1)
                } catch (e: IOException) {
                    failed(e)
                    return@locate
                }
                // A null list and an empty list both fail with the same message.
                if (addressList == null) {
                    Logger.d(tag, "address is null")
                    failed(AMapException(-1, "Geocoder failed"))
                    return@locate
                } else if (addressList.isEmpty()) {
                    Logger.d(tag, "address not found")
                    failed(AMapException(-1, "Geocoder failed"))
                    return@locate
                }
                val map = Arguments.createMap()
                val address = addressList[0]
                val addressContents = StringBuilder()
                // Stays empty when the address has neither an admin area nor a locality.
                var city = ""
                // maxAddressLineIndex is -1 when there are no lines, 0 when there is one
                if (address.maxAddressLineIndex >= 0) {
                    addressContents.append(address.getAddressLine(0))
                }

                if (address.adminArea != null) {
                    city = address.adminArea
                }
                // Locality overrides adminArea when both exist; with an admin area and a locality,
                // city takes the locality.
                if (address.locality != null) {
                    city = address.locality
                }
                map.putString("address", addressContents.toString())
                map.putString("city", city)
                map.putDouble("latitude", loc.latitude)
                map.putDouble("longitude", loc.longitude)
                Logger.d(tag, "latitude" + loc.latitude)
                Logger.d(tag, "longitude" + loc.longitude)
                Logger.d(tag, "city $city")
                Logger.d(tag, "address $addressContents")

                // The map carries address, city, latitude and longitude; address is empty when the
                // result had no lines.
                success(map)
            }
        }
    }

}
