/*
 * Resolves the device's current city and address, or the city for given coordinates, using a
 * Google path ("GMap") or the AMap SDK (any other type). getCity first serves values cached in
 * MemoryCache under "city", "lat", "long" and "address". If nothing is cached and location
 * services are on, it asks the chosen provider, which fills both the caller's map and that cache.
 * Results reach the callback as a map with "city" and "address", while the handled failures pass
 * it an empty string. The AMap paths run on background threads, so the callback may fire off the
 * calling thread.
 */
package cn.raltalin.light.media

import android.content.Context
import android.location.Address
import android.location.Geocoder
import cn.raltalin.light.util.Callback
import cn.raltalin.light.util.MemoryCache
import cn.raltalin.light.util.PermissionUtil
import cn.raltalin.light.util.logger.Logger
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import kotlin.concurrent.thread

class LocationUtil {
  private val tag = "Media"

  fun getCity(context:Context, type: String?, map: HashMap<String, Any>, callback: Callback?){
    Logger.d(tag,"getCity",map,"mapType",type)
    // Only "city" is checked here. The casts below rely on both provider paths storing all four
    // keys together, with "lat" and "long" stored as Double.
    if(MemoryCache.get("city",context)!=null) {
      map["city"] = MemoryCache.get("city",context) as String
      map["lat"] = MemoryCache.get("lat",context) as Double
      map["long"] = MemoryCache.get("long",context) as Double
      map["address"] = MemoryCache.get("address",context) as String
      // The result is built from the map just filled, so the caller's map and the callback's
      // result agree.
      val result = mapOf("city" to map["city"]!!, "address" to map["address"]!!)
      callback?.handler(result)
      return
    }
    val checkLocationService=PermissionUtil().checkLocationService(context)
    // The lookup stops only when both entries are exactly false. For example, gps=false with
    // network=true still proceeds, and a missing key is not treated as off.
    if(checkLocationService["gps"]==false&&checkLocationService["network"]==false){
      Logger.d(tag,"location service has been off")
      callback?.handler("")
      return
    }
    // Any type other than "GMap", including null, selects AMap.
    when (type) {
      "GMap"->{
        getGMapCity(context, map, callback)
      }
      else -> getAMapCity(context,map,callback)
    }
  }

  /**
   * Unlike getCity, this neither reads nor writes the cache and leaves no map filled. The
   * coordinates go straight to reverse geocoding.
   */
  @Throws(IOException::class)
  fun getCityByLatLng(context:Context, type: String? ,lat: Double, lng: Double, callback: Callback){
    val checkLocationService=PermissionUtil().checkLocationService(context)
    if(checkLocationService["gps"]==false&&checkLocationService["network"]==false){
      Logger.d(tag,"location service has been off")
      callback.handler("")
      return
    }
    Logger.d(tag,"getCity","mapType",type,"lat",lat,"lng",lng)
    when (type) {
      "GMap"->{
        getGMapCityByLatLng(context, lat, lng, callback)
      }
      else -> getAMapCityByLatLng(context,lat, lng,callback)
    }
  }

  /**
   * Google 坐标信息
   */
  @Throws(IOException::class)
  private fun getGMapCityByLatLng(context: Context, lat: Double, lng: Double, callback: Callback) {
    val geocoder = Geocoder(context, Locale.getDefault())
    // Without a network or geocoding service the lookup throws, which answers "" as a failure.
    val addresses: List<Address>? = try {
      // maxResults is 1, so only the nearest match is ever used.
      geocoder.getFromLocation(lat, lng, 1)
    } catch (e: IOException) {
      Logger.d(tag, e)
      callback.handler("")
      return
    }

    if (addresses == null) {
      Logger.d(tag, "address is null")
      callback.handler("")
      return
    }

    if (addresses.isNotEmpty()) {
      val address = addresses[0]

      // 地理位置
      val locationName =
        if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else ""

      // When the Address has no lines, maxAddressLineIndex is -1, so the address falls back to ""
      // instead of calling getAddressLine. The city may be null if no locality was found.
      val result = mapOf("city" to address.locality, "address" to locationName)
      callback.handler(result)
      return
    } else {
      // An empty result list is handled as a failure, the same as a null list.
      Logger.d(tag, AMapException(-1, "Geocoder failed"))
      callback.handler("")
      return
    }
  }
  /**
   * 根据坐标返回高徳城市名
   */
  private fun getAMapCityByLatLng(context: Context, lat: Double, lng: Double, callback: Callback) {
    try {
      // GeocodeSearch 是逆地址编码的核心代码
      val geocoderSearch = GeocodeSearch(context)
      // RegeocodeQuery是存放逆地址编码查询条件的类。POI 经纬度的latitude和longitude分别表示其纬度和经度
      val regeocodeQuery =
        RegeocodeQuery(LatLonPoint(lat, lng), 200f, "gps")
      // 200f is the query's search radius and "gps" the coordinate type. getFromLocation blocks,
      // so it runs on a new thread, and the callback fires from that thread.
      thread {
        try {
          val regeocodeAddress = geocoderSearch.getFromLocation(regeocodeQuery)

          // 詳細地址
          val result = mapOf("city" to regeocodeAddress.city, "address" to regeocodeAddress.formatAddress)
          callback.handler(result)
        } catch (e: Exception) {
          Logger.d(tag, e)
          callback.handler("")
        }
      }
    } catch (e: Exception) {
      // This catch only covers creating the search objects; errors during the query are caught
      // inside the thread.
      Logger.d(tag, e)
      callback.handler("")
    }
  }

  /**
   * 返回Google城市名
   */
  private fun getGMapCity(
    context: Context,
    map: HashMap<String, Any>,
    callback: Callback?
  ) {
    val mapUtil = MapUtil()
    // The first lambda handles a result carrying city, latitude, longitude and address, and the
    // second handles failure. Writing the cache here lets the next getCity return without a new
    // lookup.
    mapUtil.getCurrentLocation(context, { result ->
      map["city"] = result.getString("city")
      map["lat"] = result.getDouble("latitude")
      map["long"] = result.getDouble("longitude")
      map["address"] = result.getString("address")
      MemoryCache.set("city",result.getString("city")!!,context)
      MemoryCache.set("lat",result.getDouble("latitude"),context)
      MemoryCache.set("long",result.getDouble("longitude"),context)
      MemoryCache.set("address",result.getString("address")!!,context)
      val returnResult = mapOf("city" to result.getString("city"), "address" to result.getString("address"))
      callback?.handler(returnResult)
    }, {
      Logger.d(tag, it.message)
      callback?.handler("")
    })
  }

  /**
   * 返回高徳城市名
   */
  private fun getAMapCity(
    context: Context,
    map: HashMap<String, Any>,
    callback: Callback?
  ) {
    // The AMap SDK requires these privacy consent calls before an AMapLocationClient is
    // constructed.
    AMapLocationClient.updatePrivacyShow(context,true,true)
    AMapLocationClient.updatePrivacyAgree(context, true)
    val option = AMapLocationClientOption()
    val locationClient = AMapLocationClient(context)
    Thread {
      // 設置定位模式為AMapLocationMode.Hight_Accuracy，高精度模式。
      option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
      // This requests a single fix rather than continuous updates, and isOnceLocationLatest asks
      // for the most recent one.
      option.isOnceLocation = true
      option.isOnceLocationLatest = true
      locationClient.setLocationListener { aMapLocation ->
        // 定位成功回调信息，设置相关消息
        if (aMapLocation != null && aMapLocation.errorCode == 0) {
          map["city"] = aMapLocation.city
          map["lat"] = aMapLocation.latitude
          map["long"] = aMapLocation.longitude
          map["address"] = aMapLocation.address
          MemoryCache.set("city",aMapLocation.city!!,context)
          MemoryCache.set("lat",aMapLocation.latitude,context)
          MemoryCache.set("long",aMapLocation.longitude,context)
          MemoryCache.set("address",aMapLocation.address!!,context)
          val returnResult = mapOf("city" to aMapLocation.city, "address" to aMapLocation.address)
          callback?.handler(returnResult)
          Logger.d(tag, "getCity success",map)
        } else {
          // 定位失败
          Logger.e(tag,"ErrCode:" + aMapLocation?.errorCode + ", ErrInfo:" + aMapLocation?.errorInfo)
          callback?.handler("")
        }
        // The client is stopped and destroyed after its first answer, success or failure, so each
        // getCity call creates and releases its own client.
        locationClient.stopLocation()
        locationClient.onDestroy()
      }
      // The option has to be attached before startLocation for the mode and one-shot settings to
      // apply.
      locationClient.locationOption = option
      // 啟動定位
      locationClient.startLocation()
    }.start()
  }
}
