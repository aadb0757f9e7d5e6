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

    @JvmStatic val context: Context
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
          return context
        }
        // The shared counter is reset so that a later null gets the full set of retries again.
        retryCount = 0
        return appContext!!
      }
    val preferences: SharedPreferences
      get() = PreferenceManager.getDefaultSharedPreferences(context)
    @JvmStatic val resources: Resources
      get() = context.resources
    val configuration: Configuration
      get() = resources.configuration

    val smallestScreenWidthDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("smallestScreenWidthDp").get(configuration)
            as Int
        } catch (ignore: Exception) {
          // Fallback example: 1080x1920 px at density 3.0 gives min(1080, 1920) / 3.0 = 360 dp.
          val displayMetrics = resources.displayMetrics
          val minSizePixels = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
          val minSizeDp = minSizePixels / displayMetrics.density
          minSizeDp.roundToInt()
        }
      }

    val screenHeightDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("screenHeightDp").get(configuration)
            as Int
        } catch (ignore: Exception) {
          val displayMetrics = resources.displayMetrics
          // For example, 1920 px at density 3.0 gives 640 dp.
          val heightDp = displayMetrics.heightPixels / displayMetrics.density
          heightDp.roundToInt()
        }
      }

    @JvmStatic fun <T: Any?> getSystemService(name: String): T {
      // The cast is unchecked. The caller picks T, and a mismatch only shows up where the result
      // is used.
      return context.getSystemService(name) as T
    }

    val isChromium: Boolean
      get() = "chromium" == Build.MANUFACTURER
  }
}
