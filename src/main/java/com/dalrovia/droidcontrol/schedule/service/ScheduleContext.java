/*
 * Gives rules the data they read and write during an evaluation: control configs from the realm's
 * profile, live control states, profile variables, calendar filters, a location and a clock
 * snapshot. The constructor indexes the profile's control configs by id once and fixes the current
 * time in a calendar, so every lookup through one instance sees the same configs and the same
 * time. Lookups of unknown controls throw RuleFailure, and the catch blocks pass whatever was
 * thrown through sneakyThrow unchanged.
 */
package com.dalrovia.droidcontrol.schedule.service;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import app.calendar.CalendarFilter;
import app.calendar.CalendarSource;
import app.control.binding.ControlState;
import app.profile.variable.ProfileVariableReference;
import app.profile.variable.ProfileVariableStore;
import app.rule.RuleContext;
import app.rule.RuleFailure;

import com.dalrovia.util.astro.Location2;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rule context backed by a profile.
 *
 */
public final class ScheduleContext implements RuleContext {

    /**
     * Live states, keyed by control id and read only by getDevice.
     */
    private final Map<String, ? extends ControlState<?>> controlStates;
    /**
     * Built once in the constructor from the profile's controls and keyed by config id.
     */
    private final Map<String, ControlConfig> controlConfigs;
    private final ProfileVariableStore variables;
    /**
     * Not null-checked, so it may be null; getCollection then returns null.
     */
    private final CalendarSource calendarSource;
    private final Location2 location;
    /**
     * Set once at construction; every getCalendar call returns this same mutable instance.
     */
    private final GregorianCalendar calendar;
    private final Realm realm;

    public ScheduleContext(Realm realm,
                           Map<String, ? extends ControlState<?>> controlStates,
                           ProfileVariableStore variables,
                           CalendarSource calendarSource,
                           Location2 location) {
        Intrinsics.checkNotNullParameter(realm, "realm");
        Intrinsics.checkNotNullParameter(controlStates, "controlStates");
        Intrinsics.checkNotNullParameter(variables, "variables");
        Intrinsics.checkNotNullParameter(location, "location");
        this.realm = realm;
        this.controlStates = controlStates;
        this.variables = variables;
        this.calendarSource = calendarSource;
        this.location = location;

        {
            // getProfile() works here only because realm was assigned above. Later configs with a
            // duplicate id overwrite earlier ones.
            Iterable configList = getProfile().getProfileFor().getControls();
            // The capacity avoids rehashing. For example, 30 controls give 30 / 0.75 + 1 = 41, and
            // the minimum is 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(configList, 10)), 16);
            Map destination = new LinkedHashMap(capacity);
            Iterator iterator = configList.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                ControlConfig it = (ControlConfig) element;
                Intrinsics.checkNotNullExpressionValue(it, "it");
                destination.put(it.getId(), it);
            }
            controlConfigs = destination;
        }

        {
            // Capturing the time once keeps every time-based rule in one evaluation consistent.
            GregorianCalendar localCalendar = new GregorianCalendar();
            localCalendar.setTimeInMillis(System.currentTimeMillis());
            Unit unit = Unit.INSTANCE;
            calendar = localCalendar;
        }
    }



    @Override
    public void setValue(ProfileVariableReference profileVariableReference, Object value) {
        Intrinsics.checkNotNullParameter(profileVariableReference, "profileVariableReference");
        Intrinsics.checkNotNullParameter(value, "value");
        // Values are stored under the reference's id, which getValue reads back.
        variables.setValue(profileVariableReference.getId(), value);
    }

    /**
     * Checks that the config exists, then checks its type. A config that is not an instance of the
     * requested class throws RuleFailure naming its actual class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <C extends com.dalrovia.droidcontrol.config.control.ControlConfig> C getControlConfig(String controlId, Class<C> controlConfigClass) {
        try {
            Intrinsics.checkNotNullParameter(controlId, "controlId");
            Intrinsics.checkNotNullParameter(controlConfigClass, "controlConfigClass");
            ControlConfig controlConfig = controlConfigs.get(controlId);
            if (controlConfig == null) {
                throw new RuleFailure("Unknown control: " + controlId);
            }
            if (!controlConfigClass.isInstance(controlConfig)) {
                throw new RuleFailure("Unexpected control config class: " + controlConfig.getClass());
            }
            Object objCast = controlConfigClass.cast(controlConfig);
            Intrinsics.checkNotNull(objCast);
            return (C) objCast;
        } catch (Throwable thrown) {
            // The catch does not wrap anything: RuleFailure and null-check errors reach the caller
            // as they were thrown.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ControlConfig findControl(String controlId) {
        try {
            Intrinsics.checkNotNullParameter(controlId, "controlId");
            ControlConfig controlConfig = controlConfigs.get(controlId);
            if (controlConfig == null) {
                throw new RuleFailure("Unknown control: " + controlId);
            }
            return controlConfig;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Realm getProfile() {
        return realm;
    }

    /**
     * Reads from controlStates, not controlConfigs, so a control that has a config but no state
     * fails here.
     */
    @Override
    public ControlState<?> getDevice(String controlId) {
        try {
            Intrinsics.checkNotNullParameter(controlId, "controlId");
            ControlState<?> controlState = controlStates.get(controlId);
            if (controlState == null) {
                throw new RuleFailure("Unknown control: " + controlId);
            }
            return controlState;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the location given to the constructor.
     */
    @Override
    public Location2 getSettings() {
        return location;
    }

    @Override
    public Object getValue(ProfileVariableReference profileVariableReference) {
        Intrinsics.checkNotNullParameter(profileVariableReference, "profileVariableReference");
        return variables.getValue(profileVariableReference.getId());
    }

    @Override
    public GregorianCalendar getCalendar() {
        return calendar;
    }

    @Override
    public CalendarFilter getCollection(String calendarId, Set<String> events) {
        Intrinsics.checkNotNullParameter(calendarId, "calendarId");
        Intrinsics.checkNotNullParameter(events, "events");
        // Returns null when no calendar source was supplied.
        return calendarSource == null ? null : calendarSource.getFilter(calendarId, events);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast does nothing at runtime and the original throwable is thrown.
        // The method never returns, and its return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
