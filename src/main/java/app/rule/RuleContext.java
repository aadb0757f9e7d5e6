package app.rule;

import androidx.annotation.Nullable;

import app.calendar.CalendarFilter;
import app.control.binding.ControlState;
import app.profile.variable.ProfileVariableReference;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.util.astro.Location2;

import java.util.GregorianCalendar;
import java.util.Set;

/**
 * A snapshot of system state that can be checked in CriterionRules, such as value data, device
 * connectivity and variable data.
 */
public interface RuleContext {
	/**
	 * Actions read and write this context on the thread started by CriterionRule.execute, not the
	 * caller's thread.
	 */
	Object getValue(ProfileVariableReference variableId);

	/**
	 * Set a value in this context.
	 *
	 * @param variableRef a reference to the unique ID and optional scope of the value
	 * @param value the value to set
	 */
	void setValue(ProfileVariableReference variableRef, @Nullable Object value);

	/**
	 * Get a ControlConfig with the given ID in this context.
	 */
	@Nullable
	<C extends ControlConfig> C getControlConfig(String controlConfigId, Class<C> controlConfigType);

	/**
	 * Get a control with the given ID.
	 */
	@Nullable
	ControlConfig findControl(String id);

	/**
	 * The profile on which to run this context.
	 */
	Realm getProfile();

	/**
	 * A time the rule was run.
	 */
	GregorianCalendar getCalendar();

	/**
	 * The device with the given ID in this context.
	 */
	ControlState<?> getDevice(String uid);

	@Nullable
	CalendarFilter getCollection(String variableName, Set<String> possibleKeys);

	@Nullable
	Location2 getSettings();
}
