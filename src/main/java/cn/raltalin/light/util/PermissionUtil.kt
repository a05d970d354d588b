/*
 * Checks runtime permissions and location-provider state, and opens the system location settings.
 * check returns false at the first missing permission among the requested groups.
 * checkLocationService reports whether the GPS and network providers are enabled, and
 * openLocationServiceSetting launches the settings screen.
 */
package cn.raltalin.light.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import cn.raltalin.light.util.logger.Logger

class PermissionUtil {
  private val tag = "permission"

  /**
   * type lists group names, and only "AUDIO" and "STORAGE" are checked. Other names are ignored,
   * so an empty array yields true.
   */
  public fun check(context: Context, type: Array<String>): Boolean {
    if (type.contains("AUDIO")) {
      val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
      ) == PackageManager.PERMISSION_GRANTED

      if (!granted) {
        Logger.d(tag, "No RECORD_AUDIO permission")
        return false
      }
    }

    if (type.contains("STORAGE")) {
      var granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_EXTERNAL_STORAGE
      ) == PackageManager.PERMISSION_GRANTED

      if (!granted) {
        Logger.d(tag, "No READ_EXTERNAL_STORAGE permission")
        return false
      }

      // STORAGE needs both read and write granted, e.g. read granted but write denied returns
      // false.
      granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) == PackageManager.PERMISSION_GRANTED

      if (!granted) {
        Logger.d(tag, "No WRITE_EXTERNAL_STORAGE permission")
        return false
      }
    }

    return true
  }

  public fun checkLocationService(context: Context): Map<String, Boolean> {
    Logger.d(tag, "check location service")
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    Logger.d(tag, "use gps $gpsEnabled")
    Logger.d(tag, "use network $networkEnabled")

    // Each key is true when that location provider is enabled in system settings.
    return mapOf("gps" to gpsEnabled, "network" to networkEnabled)
  }

  public fun openLocationServiceSetting(context: Context) {
    Logger.d(tag, "open location service setting")

    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // NEW_TASK lets this start from a non-Activity context such as the application context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent)
  }
}
