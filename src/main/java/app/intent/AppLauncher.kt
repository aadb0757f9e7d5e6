/*
 * Opens other Android apps for an OpenExternalAppAction, optionally handing them a parameter such
 * as a video id, playlist or station id, phone number or URL. open is the single public entry: it
 * picks a per-app handler that builds a specific intent, and when no handler applies or the needed
 * parameter is missing it falls back to launching the app's package. Package names come from
 * packageFor, and when a package cannot be launched, launchIntent points at its store page
 * instead. Every intent is started through startIntent from the shared AppContext context.
 */
package app.intent

import com.dalrovia.aycontrol.scheduler.R
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.widget.Toast
import app.analytics.AppContext
import app.profile.model.OpenExternalAppAction
import app.profile.model.OpenExternalAppAction.ExternalApp
import com.dalrovia.util.UiUtil

/**
 * Used mainly to support opening specific apps and passing parameters to them
 */
object AppLauncher {

    private fun buildNetflixUri(id: String): Uri? = Uri.parse("https://www.netflix.com/watch/$id")

    private fun customPackageName(params: Map<String, String>): String? = params["customAndroidPackageName"]

    private fun intentFor(app: OpenExternalAppAction.ExternalApp): Intent = launchIntent(packageFor(app))

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity, so a view intent on the market details URI for that package is built instead.
     */
    private fun launchIntent(packageName: String): Intent {
        val packageManager = AppContext.getContext().packageManager
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=$packageName")
                }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return launchIntent
    }

    /**
     * Maps each listed app to its Android package name; a constant with no case here throws
     * PortalException, which open catches on its fallback path and turns into a toast.
     */
    private fun packageFor(app: ExternalApp): String = when (app) {
        ExternalApp.AMAZON_FIRE_TV_REMOTE -> "com.amazon.storm.lightning.client.aosp"
        ExternalApp.AMAZON_MUSIC -> "com.amazon.mp3"
        ExternalApp.AMAZON_PRIME_VIDEO -> "com.amazon.avod.thirdpartyclient"
        ExternalApp.APPLE_MUSIC -> "com.apple.android.music"
        ExternalApp.AUDIBLE -> "com.audible.application"
        ExternalApp.BOSE_SOUNDTOUCH -> "com.bose.soundtouch"
        ExternalApp.BUBBLE_UPNP -> "com.bubblesoft.android.bubbleupnp"
        ExternalApp.BUIENRADAR -> "com.supportware.Buienradar"
        ExternalApp.BROWSER -> "com.android.chrome"
        ExternalApp.DEEZER -> "deezer.android.app"
        ExternalApp.EMAIL -> "com.google.android.gm"
        ExternalApp.CALENDAR -> "com.google.android.calendar"
        ExternalApp.ALARM -> "com.google.android.deskclock"
        ExternalApp.DIALER -> "com.google.android.dialer"
        ExternalApp.GOOGLE_HOME -> "com.google.android.apps.chromecast.app"
        ExternalApp.GOOGLE_KEEP -> "com.google.android.keep"
        ExternalApp.GOOGLE_MAPS -> "com.google.android.apps.maps"
        ExternalApp.SMS -> "com.google.android.apps.messaging"
        ExternalApp.GOOGLE_PLAY_MUSIC -> "com.google.android.music"
        ExternalApp.GOOGLE_TRANSLATE -> "com.google.android.apps.translate"
        ExternalApp.GOOGLE_PLAY_MOVIES -> "com.google.android.videos"
        ExternalApp.HARMONY -> "com.logitech.harmonyhub"
        ExternalApp.HEOS -> "com.dnm.heos.phone"
        ExternalApp.HLN -> "be.persgroep.android.news.mobilehln"
        ExternalApp.IFTTT -> "com.ifttt.ifttt"
        ExternalApp.KETNET -> "be.vrt.ketnet.ketnet"
        ExternalApp.KODI-> "org.xbmc.kodi"
        ExternalApp.KORE -> "org.xbmc.kore"
        ExternalApp.MAXDOME -> "de.maxdome.app.android"
        ExternalApp.NETFLIX -> "com.netflix.mediaclient"
        ExternalApp.OPENVPN_CONNECT -> "net.openvpn.openvpn"
        ExternalApp.PHILIPS_HUE -> "com.philips.lighting.hue2"
        ExternalApp.PLEX -> "com.plexapp.android"
        ExternalApp.PROXIMUS_TV -> "be.belgacom.mobile.adeleeverywhere"
        ExternalApp.TUNEIN_RADIO_PRO -> "radiotime.player"
        ExternalApp.SHAZAM -> "com.shazam.android"
        ExternalApp.SKYPE -> "com.skype.raider"
        ExternalApp.SONOS -> "com.sonos.acr"
        ExternalApp.SOUNDCLOUD -> "com.soundcloud.android"
        ExternalApp.SPOTIFY -> "com.spotify.music"
        ExternalApp.TASKER -> "net.dinglisch.android.taskerm"
        ExternalApp.TUNEIN_RADIO -> "tunein.player"
        ExternalApp.VLC -> "org.videolan.vlc"
        ExternalApp.VRT_NWS -> "be.vrt.mobile.android.deredactie"
        ExternalApp.VTM -> "be.vmma.vtm.zenderapp"
        ExternalApp.WHATSAPP -> "com.whatsapp"
        ExternalApp.WEATHER_UNDERGROUND -> "com.wunderground.android.weather"
        ExternalApp.YOUTUBE -> "com.google.android.youtube"
        else -> throw PortalException("Unhandled app: $app")
    }

    /**
     * A missing map or key gives null, which the callers treat as "parameter not given".
     */
    private fun getParam(params: Map<String, String>?, key: String): String? = params?.get(key)

    private fun videoId(params: Map<String, String>): String? = getParam(params, "videoId")

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
     * not an activity; the flag is added only if the caller has not set it. An
     * ActivityNotFoundException from startActivity propagates to the caller.
     */
    private fun startIntent(intent: Intent) {
        if ((intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        AppContext.getContext().startActivity(intent)
    }

    private fun launchApp(app: ExternalApp) {
        startIntent(intentFor(app))
    }

    /**
     * Does nothing when customAndroidPackageName is absent; otherwise launches that package or
     * opens its store page.
     */
    private fun openCustomPackage(params: Map<String, String>) {
        customPackageName(params)?.let { startIntent(launchIntent(it)) }
    }

    /**
     * The station wins: with both stationId and playlistId present only the station opens.
     * Returning false tells open to fall back to a plain app launch.
     */
    private fun playMusic(params: Map<String, String>): Boolean {
        val stationId = getParam(params, "stationId")
        if (stationId != null) {
            playStation(stationId)
            return true
        }
        val playlistId = getParam(params, "playlistId")
        if (playlistId != null) {
            playPlaylist(playlistId)
            return true
        }
        return false
    }

    private fun playPlaylist(id: String) {
        openAmazonMusic("playlists", id)

    }

    private fun playStation(id: String) {
        openAmazonMusic("stations", id)
    }

    /**
     * Views the service's web URL built from type and id; if no activity can handle it, the music
     * app's package is launched instead.
     */
    private fun openAmazonMusic(type: String, id: String) {
        try {
            val uri = Uri.parse("https://music.amazon.com/$type/$id")
            startViewIntent(uri)
        } catch (e: ActivityNotFoundException) {
            launchApp(ExternalApp.AMAZON_MUSIC)
        }
    }

    /**
     * Selects by CATEGORY_APP_CALENDAR rather than by package, so any app registered for that
     * category can handle it.
     */
    private fun openCalendar() =
        startIntent(Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
        })

    /**
     * A null number gives a bare "tel:" URI, which opens the dialer with nothing filled in.
     */
    private fun dial(number: String?) =
        startIntent(Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:${number ?: ""}")
        })

    /**
     * Reuses the mapped package's launch intent and replaces its data with the watch URI for the
     * id.
     */
    private fun openNetflix(id: String) =
            startIntent(intentFor(ExternalApp.NETFLIX).apply { data = buildNetflixUri(id) })

    /**
     * If no activity handles the playlist web URL, the app is launched without the playlist.
     */
    private fun openSpotifyPlaylist(id: String) {
        try {
            val uri = Uri.parse("https://open.spotify.com/user/spotify/playlist/${id}")
            startViewIntent(uri)
        } catch (e: ActivityNotFoundException) {
            launchApp(ExternalApp.SPOTIFY)
        }
    }

    /**
     * The app URI scheme is tried first; an ActivityNotFoundException from the web URL fallback is
     * not caught and reaches open's caller.
     */
    private fun openYoutube(id: String) {
        try {
            // Try watching the youtube app
            val uri = Uri.parse("vnd.youtube:$id")
            startViewIntent(uri)
        } catch (e: ActivityNotFoundException) {
            // Open the youtube website if no youtube app was found
            val uri = Uri.parse("https://www.youtube.com/watch?v=$id")
            startViewIntent(uri)
        }
    }

    /**
     * As in dial, a null number gives a bare "sms:" URI with no recipient.
     */
    private fun sendSms(number: String?) =
        startIntent(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("sms:${number ?: ""}")
        })

    /******************** Intents  */

    private fun showAlarms() =
        startIntent(Intent(AlarmClock.ACTION_SHOW_ALARMS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })

    /**
     * Formats appUnavailableFormat with the enum constant's name lowercased, underscores kept, and
     * shows it as a long toast.
     */
    private fun showUnavailable(app: ExternalApp) {
        val context: Context = AppContext.getContext()
        val message = String.format(context.getString(R.string.appUnavailableFormat), app.name.lowercase())
        UiUtil.showToast(context, message, Toast.LENGTH_LONG)
    }

    /**
     * Chooses by the email app category, like openCalendar does for calendars.
     */
    private fun openEmail() = startIntent(Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_EMAIL) })

    private fun startViewIntent(uri: Uri) = startIntent(Intent(Intent.ACTION_VIEW, uri))

    /**
     * Each branch that fully handles the action returns. Branches whose parameter is missing,
     * ALARM below KitKat and every other app fall through to launchApp, so a video app given no
     * videoId simply opens its package.
     */
    fun open(entry: OpenExternalAppAction) {
        val app = entry.app
        val parameters = entry.params
        if (app != null) {
            when (app) {
                ExternalApp.CUSTOM -> {
                    openCustomPackage(parameters)
                    return
                }
                // AlarmClock.ACTION_SHOW_ALARMS exists from API 19 on; older devices launch the
                // clock package instead.
                ExternalApp.ALARM -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    showAlarms()
                    return
                }
                ExternalApp.CALENDAR -> {
                    openCalendar()
                    return
                }
                ExternalApp.DIALER -> {
                    dial(parameters["number"])
                    return
                }
                ExternalApp.EMAIL -> {
                    openEmail()
                    return
                }
                // playMusic returns true only when it used a stationId or playlistId; otherwise
                // the plain app opens below.
                ExternalApp.AMAZON_MUSIC -> if (playMusic(parameters)) {
                    // Parameters was handled
                    return
                }
                ExternalApp.NETFLIX -> {
                    val id = videoId(parameters)
                    if (id != null) {
                        openNetflix(id)
                        return
                    }
                }
                ExternalApp.SMS -> {
                    sendSms(parameters["number"])
                    return
                }
                ExternalApp.SPOTIFY -> {
                    val playlistId = getParam(parameters,"playlistId")
                    if (playlistId != null) {
                        openSpotifyPlaylist(playlistId)
                    return
                    }
                }
                ExternalApp.YOUTUBE -> {
                    val id = videoId(parameters)
                    if (id != null) {
                        openYoutube(id)
                        return
                    }
                }
                // The url parameter is parsed as given and viewed by whichever app handles it, not
                // only by the mapped browser package.
                ExternalApp.BROWSER -> {
                    val url = getParam(parameters,"url")
                    if (url != null) {
                        startViewIntent(Uri.parse(url))
                        return
                    }
                }
                else -> {
                }
            }
        }
        // Reached by every case that did not return. A PortalException from packageFor becomes the
        // unavailable toast, while ActivityNotFoundException is not caught here.
        try {
            launchApp(app)
        } catch (e: PortalException) {
            showUnavailable(app)
        }

    }
}
