/*
 * Each test instance parses the profile and rules.json into fields, building every Rule from its
 * JSON object with a fresh ControlMap over the profile. The first test checks profile facts and
 * that each rule writes back JSON equal to what it was read from, as compared by canonical. The
 * second prepares a time zone, a holiday calendar file, an installed profile, a realm with one
 * control state per control, and a user variable, builds a ScheduleContext from them, and probes
 * single criteria at chosen minutes through at. It ends by running a switch action against a local
 * KnxGateway and polling until a criterion sees the new value.
 */
package app.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.proto.RealmManager;
import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.service.ScheduleContext;
import com.dalrovia.util.astro.Location2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import app.calendar.CalendarSources;
import app.control.binding.ControlState;
import app.control.criterion.Criterion;
import app.control.criterion.CriterionSerializer;
import app.control.criterion.ValueDisplayValueCriterion;
import app.profile.model.ConfiguredLocaleProvider;
import app.profile.model.Profile;
import app.profile.parser.ProfileParser;
import app.profile.variable.ProfileVariable;
import app.profile.variable.ProfileVariableStore;
import app.profile.variable.VariableType;
import com.dalrovia.droidcontrol.config.control.ControlConfig;

/**
 * The profile and the rules in src/test/resources/data read into the model, written back, and the
 * criteria evaluated against a ScheduleContext at chosen times.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleModelTest {
    private final Profile profile = new ProfileParser(ConfiguredLocaleProvider.INSTANCE)
            .parse(new ByteArrayInputStream(AppRunner.data("profile.a3p", 3671)));
    private final List<Rule> rules = new ArrayList<>();
    private final JSONArray json = new JSONArray(new String(AppRunner.data("rules.json", 0)));

    public RuleModelTest() throws Exception {
        for (int i = 0; i < json.length(); i++) {
            rules.add(Rule.FACTORY.fromJson(json.getJSONObject(i), new ControlMap(profile)));
        }
    }

    /** JSON text with sorted keys and every number as a double, to compare what was written. */
    private static String canonical(Object value) throws Exception {
        // Keys are sorted by the TreeMap, so key order does not matter, and every number becomes a
        // double, so 3 and 3.0 both give "3.0".
        if (value instanceof JSONObject) {
            TreeMap<String, String> map = new TreeMap<>();
            for (java.util.Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, canonical(((JSONObject) value).get(key)));
            }
            return map.toString();
        }
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(canonical(((JSONArray) value).get(i)));
            }
            return list.toString();
        }
        // Strings and booleans go through String.valueOf, as does JSONObject.NULL, which gives
        // "null".
        return value instanceof Number ? String.valueOf(((Number) value).doubleValue()) : String.valueOf(value);
    }

    private static Criterion criterion(Rule rule, int index) {
        // Assumes a CriterionRule whose criterion is an OrCriterion; any other shape fails the
        // test with a ClassCastException.
        return ((app.control.criterion.OrCriterion) ((CriterionRule) rule).getCriterion()).getCriteria().get(index);
    }

    private static boolean at(Criterion criterion, ScheduleContext context, int year, int month, int day, int hour, int minute) throws Exception {
        GregorianCalendar calendar = context.getCalendar();
        // clear zeroes seconds and milliseconds, so each probe falls exactly on the minute; the
        // context's own calendar is changed, so probes do not stack up.
        calendar.clear();
        // Calendar months start at 0, so month 12 becomes 11, which is December.
        calendar.set(year, month - 1, day, hour, minute);
        return criterion.matches(context);
    }

    @Test
    public void profileAndRulesReadAndWriteBack() throws Exception {
        assertEquals("home", profile.getId());
        assertEquals("Home", profile.getLabel().getLocalized());
        assertEquals(3, profile.getControls().size());
        assertEquals(3, profile.getDatapoints().size());
        for (int i = 0; i < rules.size(); i++) {
            assertEquals(canonical(json.getJSONObject(i)), canonical(rules.get(i).toJson()));
        }
        assertFalse(rules.get(1).isEnabled());

        // Older data without a subtype reads as a comparison.
        JSONObject older = json.getJSONObject(2).getJSONObject("criterion").getJSONArray("criteria").getJSONObject(5);
        // This changes the parsed array itself, after the round-trip loop above has already used
        // it.
        older.remove("subtype");
        assertEquals(ValueDisplayValueCriterion.ValueDisplayMode.COMPARISON_OPERATOR,
                ((ValueDisplayValueCriterion) CriterionSerializer.Companion.deserialize(older, new ControlMap(profile))).getMode());
    }

    @Test
    public void criteriaMatchAtChosenTimesAndValues() throws Exception {
        // Sets the JVM default zone, so the local times below are Vienna times; the setting
        // remains after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Scheduler"), "calendars");
        folder.mkdirs();
        // The all-day event's DTEND is exclusive under iCalendar, so it covers 3 and 4 August
        // only, which the probes on 4 and 5 August check.
        Files.write(new File(folder, "holidays.ics").toPath(), String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0",
                "PRODID:-//test//EN", "X-WR-CALNAME:Holidays", "BEGIN:VEVENT", "UID:1", "DTSTAMP:20260101T000000Z",
                "SUMMARY:Holiday", "DTSTART;VALUE=DATE:20260803", "DTEND;VALUE=DATE:20260805", "END:VEVENT", "END:VCALENDAR", "").getBytes());

        // Stored under home, the id asserted for this profile in the first test.
        File installed = new File(RuntimeEnvironment.getApplication().getDir("profiles", 0), "home/profile.a3p");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), AppRunner.data("profile.a3p", 3671));
        Realm realm = RealmManager.Companion.getInstance().createRealm(profile, Settings2.Companion.getConfig());
        Map<String, ControlState<?>> states = new HashMap<>();
        for (ControlConfig control : profile.getControls()) {
            states.put(control.getId(), realm.wrapControl(control));
        }
        ProfileVariableStore variables = new ProfileVariableStore();
        // The variable starts false; the checks on present below depend on that.
        variables.defineVariable(new ProfileVariable("v1", "user", "present", VariableType.BOOLEAN), false);
        ScheduleContext context = new ScheduleContext(realm, states, variables, CalendarSources.getInstance(), new Location2(48.2, 16.4));

        Criterion morning = ((CriterionRule) rules.get(0)).getCriterion();
        assertTrue(at(morning, context, 2026, 12, 14, 7, 30)); // a Monday
        assertFalse(at(morning, context, 2026, 12, 15, 7, 30));
        // Only the exact minute 7:30 matches, not the one after it.
        assertFalse(at(morning, context, 2026, 12, 14, 7, 31));

        Criterion night = criterion(rules.get(1), 0);
        assertTrue(at(night, context, 2026, 6, 1, 23, 0));
        assertTrue(at(night, context, 2026, 6, 1, 5, 59));
        // The night window wraps midnight and ends before 6:00: 23:00 and 5:59 match, 6:00 does
        // not.
        assertFalse(at(night, context, 2026, 6, 1, 6, 0));
        Criterion winter = criterion(rules.get(1), 1);
        assertTrue(at(winter, context, 2026, 1, 10, 12, 0));
        assertFalse(at(winter, context, 2026, 12, 25, 12, 0));
        assertFalse(at(winter, context, 2026, 6, 1, 12, 0));
        Criterion holiday = criterion(rules.get(1), 2);
        assertTrue(at(holiday, context, 2026, 8, 4, 12, 0));
        assertFalse(at(holiday, context, 2026, 8, 5, 12, 0));

        // Half an hour after sunset in Vienna on 21 June (sunset about 20:58 CEST).
        Criterion afterSunset = criterion(rules.get(2), 0);
        // Every minute of 21 June, 1440 in all, is probed to find where the criterion holds.
        List<Integer> minutes = new ArrayList<>();
        for (int minute = 0; minute < 24 * 60; minute++) {
            if (at(afterSunset, context, 2026, 6, 21, minute / 60, minute % 60)) {
                minutes.add(minute);
            }
        }
        assertEquals(1, minutes.size());
        // Exactly one minute may match, within 4 minutes of 21:28, which is minute 1288, so
        // anything from 21:24 to 21:32 passes.
        assertEquals(21 * 60 + 28, minutes.get(0), 4);

        Criterion present = criterion(rules.get(2), 6);
        assertFalse(present.matches(context));
        variables.setValue("v1", true);
        // Setting the variable is enough for the criterion to change; no other state is touched.
        assertTrue(present.matches(context));

        // The rule's switch action run against the hall switch's control state, with the gateway
        // stand-in where the profile names it, on this machine.
        try (knxgateway.KnxGateway gateway = new knxgateway.KnxGateway(3671)) {
            Criterion hallOn = criterion(rules.get(2), 3);
            // Checked first, so the later success can only come from the action.
            assertFalse(hallOn.matches(context));
            ((CriterionRule) rules.get(0)).getActions().get(0).execute(context);
            // A read request for the lamp datapoint, so the realm receives the written value back.
            realm.readAddresses(java.util.Collections.singleton(profile.getDatapoint("lamp"))); // reads it back
            // Polls at most 100 times 50 ms, that is 5 s, running pending main-looper tasks each
            // time so the received value reaches the control state.
            for (int i = 0; i < 100 && !hallOn.matches(context); i++) {
                Thread.sleep(50); // until the gateway answers with the written value
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertTrue(hallOn.matches(context));
        }
    }
}
