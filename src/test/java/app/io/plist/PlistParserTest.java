/*
 * Checks that PlistParser.parseArray turns a plist whose root is an array into a JSONArray with
 * typed values, and that a plist whose root is a dict is refused with JSONException.
 */
package app.io.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {
    @Test
    public void arrayOfDictIsParsed() throws Exception {
        // The integer exceeds the int range and is read back with getLong; the data element comes
        // back as a JSON array of unsigned byte values.
        JSONArray array = PlistParser.parseArray(new StringReader("<?xml version=\"1.0\"?><plist><array><dict>"
                + "<key>V3LicenseType</key><string>BASIC</string><key>count</key><integer>3000000000</integer>"
                + "<key>ratio</key><real>0.5</real><key>on</key><true/><key>raw</key><data>AQL/</data>"
                + "</dict></array></plist>"));

        JSONObject dict = array.getJSONObject(0);
        assertEquals("BASIC", dict.getString("V3LicenseType"));
        assertEquals(3000000000L, dict.getLong("count"));
        assertEquals(0.5, dict.getDouble("ratio"), 0.0);
        assertEquals(true, dict.getBoolean("on"));
        // 255 shows that bytes are read unsigned, not as the signed -1.
        assertEquals(255, dict.getJSONArray("raw").getInt(2));
    }

    @Test
    public void topLevelDictIsRefused() {
        assertThrows(JSONException.class, () -> PlistParser.parseArray(new StringReader("<plist><dict></dict></plist>")));
    }
}
