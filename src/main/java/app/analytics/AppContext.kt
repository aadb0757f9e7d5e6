package app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.preference.PreferenceManager
import org.slf4j.LoggerFactory
import kotlin.math.min
import kotlin.math.roundToInt

class AppContext {
  companion object Helper {
    private val logger = LoggerFactory.getLogger("AppContext")
    private var appContext: Context? = null
    private var retryCount = 0

    fun init(applicationContext: Context) {
      appContext = applicationContext
    }

    val context2: Context
      get() {
        // This waits up to 5 times for 500 ms each, blocking the calling thread for about 2.5 s in
        // total. After that, `!!` throws if init was never called.
        if (appContext == null && retryCount < 5) {
          logger.warn("AppContext is null, waiting and retrying...")
          try {
            Thread.sleep(500L)
          } catch (ignore: InterruptedException) {
          }
          ++retryCount
          return context2
        }
        // The shared counter is reset so that a later null gets the full set of retries again.
        retryCount = 0
        return appContext!!
      }
    val preferences: SharedPreferences
      get() = PreferenceManager.getDefaultSharedPreferences(context2)
    val resources2: Resources
      get() = context2.resources
    val configuration2: Configuration
      get() = resources2.configuration

    val smallestScreenWidthDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("smallestScreenWidthDp").get(configuration2)
            as Int
        } catch (ignore: Exception) {
          // Fallback example: 1080x1920 px at density 3.0 gives min(1080, 1920) / 3.0 = 360 dp.
          val displayMetrics = resources2.displayMetrics
          val minSizePixels = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
          val minSizeDp = minSizePixels / displayMetrics.density
          minSizeDp.roundToInt()
        }
      }

    val screenHeightDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("screenHeightDp").get(configuration2)
            as Int
        } catch (ignore: Exception) {
          val displayMetrics = resources2.displayMetrics
          // For example, 1920 px at density 3.0 gives 640 dp.
          val heightDp = displayMetrics.heightPixels / displayMetrics.density
          heightDp.roundToInt()
        }
      }

    fun <T: Any?> getSystemService2(name: String): T {
      // The cast is unchecked. The caller picks T, and a mismatch only shows up where the result
      // is used.
      return context2.getSystemService(name) as T
    }

    val isChromium: Boolean
      get() = "chromium" == Build.MANUFACTURER
  }
}
