/*
 * Talks to a JSON portal by HTTP GET: each public method builds a query URL with QueryBuilder,
 * fetches it through fetchJson, and turns the reply's Status and Body objects into a PortalStatus,
 * DevicesResponse or LicenseResponse. The email goes with every request, and the password's MD5
 * hex with every request except resetPassword. Every reply must hold a Status object, and Body is
 * read only when that status is a success. A non-200 reply or malformed JSON surfaces as
 * IOException, the only checked exception the public methods declare.
 */
package app.portal.client;

import app.analytics.AppContext;
import android.util.Base64;
import com.dalrovia.util.HashUtil;
import com.dalrovia.util.StringUtil;

import app.profile.model.Language;
import app.profile.model.LocaleProvider;
import app.profile.model.LocalizedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import java.net.HttpURLConnection;

public class PortalClient {
    private boolean debug = false;
    private final String email;
    private final String password;
    private final LocaleProvider defaultLanguage;
    // The portal's address is a setting, so that runs on another host can use another portal.
    private final String baseUrl = AppContext.getPreferences().getString("portalUrl", "https://portal.vendor.example/api/v3/");

    public PortalClient(String email, String password, LocaleProvider defaultLanguage, boolean debug) {
        this.email = email;
        this.defaultLanguage = defaultLanguage;
        // A null password stays null; otherwise only its MD5 hex digest is kept and sent.
        this.password = password != null ? HashUtil.md5Hex(password) : null;
    }

    /**
     * Asking for the response code sends the request, and any code but 200 fails with the server's
     * reason phrase before the body is read. Parse errors are left to the public callers, which
     * rewrap them.
     */
    private org.json.JSONObject fetchJson(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            throw new IOException("Unexpected response: " + c.getResponseMessage());
        }
        String content = this.readBody(c);
        if (this.debug) {
            System.out.println("--> " + url);
            System.out.println("<-- " + content);
        }
        return new org.json.JSONObject(content);
    }

    /**
     * readLine drops line terminators, so lines are joined bare: a body of {"a": and 1} on two
     * lines becomes {"a":1}, which is still the same JSON.
     */
    private String readBody(HttpURLConnection c) throws IOException {
        try {
            String string;
            InputStream is = c.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                string = sb.toString();
            }
            catch (Throwable throwable) {
                try {
                    throw throwable;
                }
                finally {
                    try {
                        reader.close();
                    }
                    catch (Throwable throwable2) {}
                }
            }
            reader.close();
            return string;
        }
        catch (Throwable e) {
            throw e;
        }
    }

    /**
     * All five fields are required, and a missing one makes getString or getLong throw.
     * lastRegistered is taken as milliseconds since the epoch.
     */
    private DeviceInfo parseDevice(org.json.JSONObject jsonObject) {
        String udid = jsonObject.getString("udid");
        String iid = jsonObject.getString("iid");
        String type = jsonObject.getString("type");
        String name = jsonObject.getString("name");
        Date lastRegistered = new Date(jsonObject.getLong("lastRegistered"));
        return new DeviceInfo(udid, iid, type, name, lastRegistered);
    }

    /**
     * A non-success status returns an empty response without reading Body. On success
     * device_max_count is required but the devices array may be absent: a Body of only
     * {"device_max_count":3} gives maxDevices 3 and no devices.
     */
    private DevicesResponse parseDevices(org.json.JSONObject jsonObject) throws org.json.JSONException {
        org.json.JSONObject object;
        PortalStatus status = this.parseStatus(jsonObject.getJSONObject("Status"));
        if (!status.isSuccess()) {
            return DevicesResponse.empty(status);
        }
        org.json.JSONObject body = jsonObject.getJSONObject("Body");
        int maxCount = body.getInt("device_max_count");
        // DeviceInfo overrides neither equals nor hashCode, so this set keeps every parsed entry,
        // even two with the same fields.
        HashSet<DeviceInfo> devices = new HashSet<DeviceInfo>();
        org.json.JSONArray array = body.optJSONArray("devices");
        if (array != null) {
            int n = array.length();
            for (int i = 0; i < n; ++i) {
                object = array.getJSONObject(i);
                DeviceInfo device = this.parseDevice(object);
                devices.add(device);
            }
        }
        return DevicesResponse.of(status, maxCount, devices);
    }

    /**
     * Starts from an English empty-string entry tied to the default language provider, which is
     * all that a missing message object yields. The key default is skipped; any other key must be
     * a code that Language.fromCode knows, or the whole status fails.
     */
    private LocalizedString parseMessages(org.json.JSONObject jsonMessages) throws org.json.JSONException {
        LocalizedString messages = new LocalizedString(Language.ENGLISH, "", this.defaultLanguage);
        if (jsonMessages == null) {
            return messages;
        }
        Iterator<String> it = jsonMessages.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals("default")) continue;
            Language lang = Language.fromCode(key);
            if (lang == null) {
                throw new org.json.JSONException("Unexpected language: " + key);
            }
            messages.put(lang, jsonMessages.getString(key));
        }
        return messages;
    }

    private StatusCode parseStatusCode(String jsonCode) throws org.json.JSONException {
        // Codes arrive with a PORTAL_ prefix: PORTAL_NOERROR is stripped to NOERROR and matched by
        // exact, case-sensitive enum name. A missing prefix and an unknown name both fail with the
        // same message.
        if (!jsonCode.startsWith("PORTAL_")) {
            throw new org.json.JSONException("Unexpected status code: " + jsonCode);
        }
        try {
            return StatusCode.valueOf(jsonCode.substring("PORTAL_".length()));
        }
        catch (IllegalArgumentException e) {
            throw new org.json.JSONException("Unexpected status code: " + jsonCode);
        }
    }

    private PortalStatus parseStatus(org.json.JSONObject jsonStatus) throws org.json.JSONException {
        // Only code is required: the message object is optional, and optString yields an empty log
        // when log is absent.
        StatusCode code = this.parseStatusCode(jsonStatus.getString("code"));
        LocalizedString message = this.parseMessages(jsonStatus.optJSONObject("message"));
        String log = jsonStatus.optString("log");
        return new PortalStatus(code, message, log);
    }

    private byte[] decodeSignature(String base64) throws org.json.JSONException {
        try {
            // Flag 0 is Base64.DEFAULT, and surrounding whitespace is trimmed before decoding.
            byte[] signature = Base64.decode(base64.trim(), 0);
            // 256 bytes is 2048 bits, the size named in the signature format that
            // requestLicenseWithStats asks for; any other length is rejected.
            if (signature.length != 256) {
                throw new org.json.JSONException("Unexpected signature length");
            }
            return signature;
        }
        catch (IllegalArgumentException e) {
            // initCause returns Throwable, hence the cast; the decoder's error stays attached as
            // the cause.
            throw (org.json.JSONException) new org.json.JSONException("Error decoding base64 signature").initCause(e);
        }
    }

    /**
     * A failed status again returns an empty response. On success license, signature and token are
     * all required, and the license text is stored as its UTF-8 bytes.
     */
    private LicenseResponse parseLicense(org.json.JSONObject jsonObject) throws org.json.JSONException {
        PortalStatus status = this.parseStatus(jsonObject.getJSONObject("Status"));
        if (!status.isSuccess()) {
            return LicenseResponse.empty(status);
        }
        org.json.JSONObject body = jsonObject.getJSONObject("Body");
        byte[] licensePList = StringUtil.encodeUtf8(body.getString("license"));
        byte[] signature = this.decodeSignature(body.getString("signature"));
        String token = body.getString("token");
        return LicenseResponse.of(status, licensePList, signature, token);
    }

    /**
     * Fetches the device list; JSON errors become IOException.
     */
    public DevicesResponse fetchDeviceDescriptions() throws IOException {
        QueryBuilder qb = new QueryBuilder(this.baseUrl, "getDeviceDescriptions").appendParam("email", this.email).appendParam("password", this.password);
        String url = qb.toString();
        try {
            return this.parseDevices(this.fetchJson(url));
        }
        catch (org.json.JSONException e) {
            throw new IOException("Error parsing JSON response", e);
        }
    }

    public LicenseResponse requestLicense(String iid, String deviceToken) throws IOException {
        return this.requestLicenseWithStats(iid, deviceToken, null);
    }

    public LicenseResponse requestLicenseWithStats(String iid, String deviceToken, String stats) throws IOException {
        QueryBuilder qb = new QueryBuilder(this.baseUrl, "getLicense").appendParam("email", this.email).appendParam("password", this.password).appendParam("iid", iid);
        // The token parameter is left out entirely when null.
        if (deviceToken != null) {
            qb.appendParam("token", deviceToken);
        }
        if (stats != null) {
            // Stats become bytes in the platform default charset, then Base64 with flag 0, which
            // wraps long output with newlines. URL encoding turns those and any +, / or = into
            // escapes, so = is sent as %3D.
            qb.appendParam("stats", Base64.encodeToString(stats.getBytes(), 0));
        }
        // Requests the signature format that decodeSignature checks for.
        qb.appendParam("signature", "2048_sha256_base64");
        String url = qb.toString();
        try {
            return this.parseLicense(this.fetchJson(url));
        }
        catch (org.json.JSONException e) {
            throw new IOException("Error parsing JSON response", e);
        }
    }

    /**
     * Only the reply's Status is read here, as in replaceInstallation and resetPassword.
     */
    public PortalStatus registerInstallation(String iid, String deviceType, String deviceName) throws IOException {
        QueryBuilder qb = new QueryBuilder(this.baseUrl, "registerNewInstallation").appendParam("email", this.email).appendParam("password", this.password).appendParam("iid", iid).appendParam("deviceType", deviceType).appendParam("deviceName", deviceName);
        String url = qb.toString();
        try {
            return this.parseStatus(this.fetchJson(url).getJSONObject("Status"));
        }
        catch (org.json.JSONException e) {
            throw new IOException("Error parsing JSON response", e);
        }
    }

    public PortalStatus replaceInstallation(String oldIid, String newIid, String deviceType, String deviceName) throws IOException {
        QueryBuilder qb = new QueryBuilder(this.baseUrl, "replaceInstallation").appendParam("email", this.email).appendParam("password", this.password).appendParam("oldIid", oldIid).appendParam("newIid", newIid).appendParam("deviceType", deviceType).appendParam("deviceName", deviceName);
        String url = qb.toString();
        try {
            return this.parseStatus(this.fetchJson(url).getJSONObject("Status"));
        }
        catch (org.json.JSONException e) {
            throw new IOException("Error parsing JSON response", e);
        }
    }

    /**
     * Sends only the email, so it works for a client built with a null password.
     */
    public PortalStatus resetPassword() throws IOException {
        QueryBuilder qb = new QueryBuilder(this.baseUrl, "resetPassword").appendParam("email", this.email);
        String url = qb.toString();
        try {
            return this.parseStatus(this.fetchJson(url).getJSONObject("Status"));
        }
        catch (org.json.JSONException e) {
            throw new IOException("Error parsing JSON response", e);
        }
    }

    private static final class QueryBuilder {
        private final StringBuilder builder = new StringBuilder();
        private boolean first;

        private QueryBuilder(String urlBase, String method) {
            // The method is appended straight after the base, so the base must end with its path
            // separator. first is true when neither holds a ?, so the first parameter opens the
            // query: getLicense on the default base gives .../v3/getLicense?email=..., while a
            // base already holding ?k=v gives &email=....
            this.first = this.builder.append(urlBase).append(method).indexOf("?") == -1;
        }

        private QueryBuilder appendParam(String name, String value) {
            this.appendSeparator();
            this.builder.append(name);
            this.builder.append('=');
            this.builder.append(this.encodeValue(value));
            return this;
        }

        private void appendSeparator() {
            this.builder.append(this.first ? '?' : '&');
            this.first = false;
        }

        /**
         * Form-encodes in UTF-8, so "a b@c" is sent as a+b%40c. Every Java platform supports
         * UTF-8, so the checked exception is only wrapped as unchecked.
         */
        private String encodeValue(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public String toString() {
            return this.builder.toString();
        }
    }
}
