/*
 * Holds one process-wide application Context, set by init, and hands it out, or values read
 * through it, to the rest of the app. Every accessor goes through getContext, which waits in
 * half-second steps until init has run, so any caller may block. The screen-size properties read
 * Configuration fields by reflection and work the value out from DisplayMetrics when that read
 * fails.
 */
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

object AppContext {
    private val logger = LoggerFactory.getLogger("AppContext")
    private var appContext: Context? = null
    /**
     * Counts the waits made so far; getContext sets it back to zero before it returns or throws,
     * so each call gets at most five waits.
     */
    private var retryCount = 0

    @JvmStatic fun init(applicationContext: Context) {
      appContext = applicationContext
    }

    @JvmStatic fun getContext(): Context {
        // Retries by recursion, at most five times (about 2.5 seconds); after that the !! below
        // throws if init has still not been called.
        if (appContext == null && retryCount < 5) {
          logger.warn("AppContext is null, waiting and retrying...")
          try {
            Thread.sleep(500L)
          } catch (ignore: InterruptedException) {
          }
          ++retryCount
          return getContext()
        }
        retryCount = 0
        return appContext!!
      }
    @JvmStatic val preferences: SharedPreferences
      get() = PreferenceManager.getDefaultSharedPreferences(getContext())
    @JvmStatic val resources: Resources
      get() = getContext().resources
    val configuration: Configuration
      get() = resources.configuration

    @JvmStatic val smallestWidthDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("smallestScreenWidthDp").get(configuration)
            as Int
        } catch (ignore: Exception) {
          // Fallback example: 1080 x 2340 px at density 2.75 gives 1080 / 2.75 = 392.7, rounded to
          // 393 dp.
          val displayMetrics = resources.displayMetrics
          val minSizePixels = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
          val minSizeDp = minSizePixels / displayMetrics.density
          minSizeDp.roundToInt()
        }
      }

    @JvmStatic val screenWidthDp: Int
      get() {
        return try {
          Configuration::class.java.getDeclaredField("screenWidthDp").get(configuration)
            as Int
        } catch (ignore: Exception) {
          val displayMetrics = resources.displayMetrics
          // For example, 1080 px at density 3.0 gives 360 dp.
          val widthDp = displayMetrics.widthPixels / displayMetrics.density
          widthDp.roundToInt()
        }
      }

    @JvmStatic fun <T: Any?> getSystemService(name: String): T {
      // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the result is
      // used.
      return getContext().getSystemService(name) as T
    }

    @JvmStatic val isArc: Boolean
      get() = "chromium" == Build.MANUFACTURER
  }
