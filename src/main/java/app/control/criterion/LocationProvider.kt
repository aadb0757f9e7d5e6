/*
 * Supplies approximate device coordinates and caches them once found. A call with an empty cache
 * starts a background task that first tries the last known or a single fresh position from the
 * system location service, then falls back to an IP based lookup over HTTP. The task stores a
 * non-null result in the cache on completion, so the first calls return null. Also offers a rough
 * estimate from the current time zone.
 */
package app.control.criterion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import app.analytics.AppContext
import com.dalrovia.util.astro.Location2
import org.slf4j.LoggerFactory
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.GregorianCalendar

/**
 * Utility class to make it simple to obtain the initialized 'location' object.
 */
object LocationProvider {
    private val LOG = LoggerFactory.getLogger("ConfiguredLocation")

    /**
     * Written only by onPostExecute; while it stays null, every getLocation call starts another
     * lookup task.
     */
    private var cachedCoordinates: Location2? = null

    /**
     * Shared between fetchCoarseLocation and the update listener, which may fill it in while the
     * lookup thread sleeps.
     */
    private var lastLocation: Location? = null

    /**
     * Returns the cached coordinates; starts a background lookup if none are cached yet.
     */
    fun getLocation(): Location2? {
        // The lookup runs asynchronously, so this call still returns the old value, null here,
        // right after starting it.
        if (cachedCoordinates == null) {
            LocationLookupTask().execute()
        }
        return cachedCoordinates
    }

    class LocationUpdateListener: LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }


    class LocationLookupTask : AsyncTask<Void,Int,Location2?>() {
        override fun doInBackground(vararg params: Void?): Location2? {
            // The IP lookup is tried only when the device location gives nothing.
            val coarseLocation = fetchCoarseLocation()
            return if (coarseLocation != null) {
                coarseLocation
            } else {
                return lookupLocationByIp()
            }
        }

        /**
         * A null result leaves the cache unchanged, so the next getLocation call tries again.
         */
        override fun onPostExecute(result: Location2?) {
            if (result != null) {
                cachedCoordinates = result
            }
        }

    }

    private fun fetchCoarseLocation(): Location2? {
        LOG.trace("Performing coarse location lookup")
        val appCtx = AppContext
        // Without the coarse location permission the method returns null at once and the IP
        // fallback is used.
        var permissionCheck = ContextCompat.checkSelfPermission(appCtx.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LOG.error("COARSE LOCATION permission not granted");
            return null
        }
        if (!appCtx.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            LOG.trace("System feature LOCATION not available");
            return null
        }
        val service = appCtx.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // determine criteria
        val criteria = Criteria()
        // Passing false lets disabled providers be chosen as well.
        val deviceProvider = service.getBestProvider(criteria, false)
        if (deviceProvider == null) {
            LOG.warn("Location provider not available")
            return null
        }
        try {
            lastLocation = service.getLastKnownLocation(deviceProvider)
            if (lastLocation == null) {
                LOG.info("Last known location is null; requesting update")
                // The update is delivered on the main looper to the listener, which stores it in
                // lastLocation.
                service.requestSingleUpdate(criteria, LocationUpdateListener(), Looper.getMainLooper())
                // Gives the single update up to five seconds to arrive before lastLocation is read
                // below.
                Thread.sleep(5000)
            }
        } catch (e: SecurityException) {
            LOG.warn("Can't get last known location due to SecurityException", e);
            return null
        } catch (e: InterruptedException) {
            // ignore
        } catch (e : IllegalArgumentException) {
            // The method goes on and uses lastLocation if it is set.
            LOG.warn("Could not get location update.", e);
        }
        if (lastLocation != null) {
            val latitude = lastLocation!!.latitude
            LOG.debug("Coarse location updated: Lat ${latitude}, Lng ${lastLocation!!.longitude}");
            return Location2(latitude, lastLocation!!.longitude)
        } else {
            LOG.warn("Could not get location")
        }
        return null
    }


    private fun readJsonObject(input: BufferedInputStream): org.json.JSONObject {
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        reader.use {
            return org.json.JSONObject(it.readText())
        }
    }

    /**
     * Estimate location from current time zone
     */
    fun estimateLocationFromTimeZone(): Location2 {
        // Example: UTC+1 without DST gives 3600 seconds; UTC+2 during DST gives 7200 minus 3600,
        // also 3600.
        val cal = GregorianCalendar()
        // timezone offset in seconds
        val tz = (cal.getTimeZone().getOffset(System.currentTimeMillis()) / 1000)
        // DST offset in ms
        val dst = cal.getTimeZone().getDSTSavings()

        // One hour is subtracted only when the zone uses DST and DST is in effect at this
        // moment.
        val timezoneOffsetInSeconds = tz - (if (dst > 0 && cal.getTimeZone().inDaylightTime(cal.time)) 3600 else 0)
        // Converts seconds to degrees at 360/86400 per second, so 3600 seconds gives a longitude
        // of 15.0; zones west of UTC give negative longitudes.
        val longitude = timezoneOffsetInSeconds.toDouble() * (360.0 / (24 * 60 * 60))
        // Latitude cannot be derived from the time zone, so it is fixed at 45.0.
        return Location2(45.0, longitude)
    }

    fun lookupLocationByIp(): Location2? {
        var url: URL? = null
        var loc: Location2? = null
        var connection: HttpURLConnection? = null
        try {
            LOG.trace("Performing location IP lookup")
            try {
                // The lookup URL can be set in preferences under "locationLookupUrl"; the built-in
                // value is used otherwise.
                url = URL(AppContext.preferences.getString("locationLookupUrl", "http://ip-api.com/json"))
                connection = url.openConnection() as HttpURLConnection
                // Each timeout is 3000 ms, so a slow server fails the lookup rather than blocking
                // the task for long.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.requestMethod = "GET"
                connection.connect()
                val responseCode = connection.responseCode
                // Any status other than 200 gives null; the finally block still disconnects.
                if (responseCode != 200) {
                    LOG.error("Error obtaining location with IP lookup. Response code: ${responseCode}")
                    return null
                }
                val response = BufferedInputStream(connection.inputStream)
                val json = readJsonObject(response)
                LOG.trace("Received location response: ${json}")
                // The response must hold numeric "lat" and "lon" fields; otherwise the exception
                // is logged and null is returned.
                val latitude = json.getDouble("lat")
                val longitude = json.getDouble("lon")
                loc = Location2(latitude, longitude)
            } catch (e: Exception) {
                LOG.error("Error obtaining location with IP lookup.", e)
            }
        } finally {
            connection?.disconnect()
        }
        return loc
    }
}
