/*
 * Turns a plist license document into a LicenseInfo. parse decodes the stream as UTF-8 through
 * PlistParser into a JSON array, hands it to parseLicense, and closes the stream whatever happens.
 * parseLicense walks the "licence" list of the first array element, where each entry pairs an
 * "ability" name with a "value". The three read helpers pull that value as a string, int or
 * boolean for the matching setter. Any JSON lookup or type failure leaves parse as a
 * LicenseParseException.
 */
package com.dalrovia.droidcontrol.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.io.plist.PlistParser;

class LicenseParser {

    /**
     * Every license entry keeps its payload under "value"; a missing key throws JSONException,
     * which parse wraps.
     */
    private String readString(org.json.JSONObject dict) {
        return dict.getString("value");
    }

    private int readInt(org.json.JSONObject dict) {
        return dict.getInt("value");
    }

    /**
     * Accepts either a JSON boolean or a number. For {"ability":"V3UseRemote","value":1},
     * getBoolean fails, getInt returns 1 and the result is true, while 0 gives false. If the value
     * is neither, the JSONException from getInt propagates.
     */
    private boolean readBoolean(org.json.JSONObject dict) {
        try {
            return dict.getBoolean("value");
        } catch (org.json.JSONException e) {
            return dict.getInt("value") != 0;
        }
    }

    /**
     * Only the first array element is read, so an empty array or a missing "licence" key throws
     * JSONException. Entries are applied in order, so a repeated ability overwrites the earlier
     * value. Fields whose ability never appears keep whatever a new LicenseInfo holds.
     */
    private LicenseInfo parseLicense(org.json.JSONArray array) {
        LicenseInfo licenseInfo = new LicenseInfo();

        org.json.JSONObject dict = array.getJSONObject(0);
        org.json.JSONArray licenses = dict.getJSONArray("licence");

        int l = licenses.length();
        for (int i = 0; i < l; i++) {
            org.json.JSONObject license = licenses.getJSONObject(i);

            // Abilities not matched below fall through the switch and are ignored, so unknown
            // entries do not fail the parse.
            String ability = license.getString("ability");
            switch (ability) {
                case "deviceID":
                    licenseInfo.setInstallationId(readString(license));
                    break;
                case "V3LicenseType":
                    // fromCode returns null for a code with no LicenseType, so a value such as 999
                    // stores a null type.
                    licenseInfo.setLicenseType(LicenseType.fromCode(readInt(license)));
                    break;
                case "AppVersionCode":
                    licenseInfo.setAppVersionCode(readInt(license));
                    break;
                case "V3UseLogoImage":
                    licenseInfo.setUseLogoImage(readBoolean(license));
                    break;
                case "V3NumberOfProfiles":
                    licenseInfo.setNumberOfProfiles(readInt(license));
                    break;
                case "V3NumberOfControls":
                    licenseInfo.setNumberOfControls(readInt(license));
                    break;
                case "V3NumberOfStandardControls":
                    licenseInfo.setNumberOfStandardControls(readInt(license));
                    break;
                case "V3NumberOfSqueezeboxControls":
                    licenseInfo.setNumberOfSqueezeBoxControls(readInt(license));
                    break;
                case "V3NumberOfRGBControls":
                    licenseInfo.setNumberOfRgbControls(readInt(license));
                    break;
                case "V3NumberOfSceneControls":
                    licenseInfo.setNumberOfSceneControls(readInt(license));
                    break;
                case "V3NumberOfSIPControls":
                    licenseInfo.setNumberOfSipControls(readInt(license));
                    break;
                case "V3NumberOfConnections":
                    licenseInfo.setNumberOfConnections(readInt(license));
                    break;
                case "V3NumberOfDMXConnections":
                    licenseInfo.setNumberOfDmxConnections(readInt(license));
                    break;
                case "V3NumberOfIRConnections":
                    licenseInfo.setNumberOfIrConnections(readInt(license));
                    break;
                case "V3NumberOfKNXConnections":
                    licenseInfo.setNumberOfKnxConnections(readInt(license));
                    break;
                case "V3NumberOfHTTPConnections":
                    licenseInfo.setNumberOfHttpConnections(readInt(license));
                    break;
                case "V3NumberOfIPCameras":
                    licenseInfo.setNumberOfIpCameras(readInt(license));
                    break;
                case "V3NumberOfJsConnections":
                    licenseInfo.setNumberOfReservedControls(readInt(license));
                    break;
                case "V3NumberOfSonosConnections":
                    licenseInfo.setNumberOfSonosConnections(readInt(license));
                    break;
                case "V3UseRemote":
                    licenseInfo.setUseRemote(readBoolean(license));
                    break;
                case "V3UseCustomJSCode":
                    licenseInfo.setUseCustomJavascriptCode(readBoolean(license));
                    break;
                case "V3SchedulerUseSolarConditions":
                    licenseInfo.setUseSolarConditions(readBoolean(license));
                    break;
                case "V3UseScheduler":
                    licenseInfo.setUseScheduler(readBoolean(license));
                    break;
                case "V3SchedulerNumberOfProfiles":
                    licenseInfo.setSchedulerNumberOfProfiles(readInt(license));
                    break;
                case "V3SchedulerNumberOfRulesPerProfile":
                    licenseInfo.setSchedulerNumberOfRulesPerProfile(readInt(license));
                    break;
                case "V3UseHotelMode":
                    licenseInfo.setUseHotelMode(readBoolean(license));
                    break;
                case "V3NumberOfMultimediaButtons":
                    licenseInfo.setNumberOfMultimediaButtons(readInt(license));
                    break;
                case "V3NumberOfPINAreas":
                    licenseInfo.setNumberOfPinAreas(readInt(license));
                    break;
                case "salesPartnerName":
                    licenseInfo.setSalesPartnerName(readString(license));
                    break;
                case "salesPartnerEmail":
                    licenseInfo.setSalesPartnerEmail(readString(license));
                    break;
                case "salesPartnerPhone":
                    licenseInfo.setSalesPartnerPhone(readString(license));
                    break;
            }
        }

        return licenseInfo;
    }

    /**
     * An IOException passes through unchanged, while JSON errors are wrapped. In both cases the
     * finally block closes the input, so the caller cannot reuse the stream afterwards.
     */
    public LicenseInfo parse(InputStream input) throws LicenseParseException, IOException {
        try {
            // The parser receives characters that are already decoded as UTF-8.
            org.json.JSONArray array = PlistParser.parseArray(new InputStreamReader(input, "utf-8"));
            return parseLicense(array);
        } catch (org.json.JSONException e) {
            throw new LicenseParseException(e);
        } finally {
            try {
                // A close failure is swallowed so it cannot replace the parse result or an
                // exception already in flight.
                input.close();
            } catch (IOException e) {
                // Silent close
            }
        }
    }

}
