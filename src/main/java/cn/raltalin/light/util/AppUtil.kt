package cn.raltalin.light.util

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

/**
 * What the system knows of this app's process.
 */
class AppUtil {
    /**
     * Whether this app's process is in the background: the system ranks it below a foreground
     * or visible process, or no longer lists it.
     */
    fun isBackground(context: ReactApplicationContext): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = manager.runningAppProcesses?.firstOrNull { it.processName == context.packageName }
            ?: return true
        return process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
