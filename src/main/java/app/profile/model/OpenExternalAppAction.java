/*
 * An action that opens one of a fixed list of outside apps, or a CUSTOM one, with a map of string
 * parameters; it reports the OPEN_EXTERNAL_APP type so action lists can dispatch on it.
 */
package app.profile.model;

import java.util.Map;

public class OpenExternalAppAction extends ActionList.Action {
    private final ExternalApp app;
    private final Map<String, String> params;

    public OpenExternalAppAction(ExternalApp app, Map<String, String> params) {
        this.app = app;
        // The map is stored as given and getParams returns that same instance, so later changes by
        // the caller show through.
        this.params = params;
    }

    public ActionList.ActionType getType() {
        return ActionList.ActionType.OPEN_EXTERNAL_APP;
    }

    public ExternalApp getApp() {
        return app;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public enum ExternalApp {
        ALARM, AMAZON_FIRE_TV_REMOTE, AMAZON_MUSIC, AMAZON_PRIME_VIDEO, APPLE_MUSIC, APPLE_TV_REMOTE, AUDIBLE, BOSE_SOUNDTOUCH, BROWSER, BUBBLE_UPNP, BUIENRADAR, CALENDAR, DEEZER, DIALER, EMAIL, GOOGLE_HOME, GOOGLE_KEEP, GOOGLE_MAPS, GOOGLE_PLAY_MOVIES, GOOGLE_PLAY_MUSIC, GOOGLE_TRANSLATE, HARMONY, HEOS, HLN, IFTTT, KETNET, KODI, KORE, MAXDOME, NETFLIX, OPENVPN_CONNECT, PHILIPS_HUE, PLEX, PROXIMUS_TV, SONOS, SPOTIFY, SHAZAM, SKYPE, SMS, SOUNDCLOUD, STIEVIE, TASKER, TRIVUM, TUNEIN_RADIO, TUNEIN_RADIO_PRO, VLC, VRT_NWS, VTM, WEATHER_UNDERGROUND, WHATSAPP, YELO_PLAY, YOUTUBE, CUSTOM
    }

}
