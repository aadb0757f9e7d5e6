package app.rule;

import androidx.annotation.NonNull;

import app.profile.model.Profile;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves control IDs and type into control configuration IDs and types, so that they can
 * be validated by rules.
 *
 * @property controls a map of controls
 */
public class ControlMap {
	private final Map<String, ControlConfig> controls;

	public ControlMap(Profile profile) {
		Iterable config = profile.getControls();
		// Sized to avoid rehashing, never below 16, with 10 assumed when the size is unknown.
		// Example: 30 configs give 30 / 0.75 + 1 = 41.
		int mapCapacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(config, 10)), 16);
		Map<String, ControlConfig> controls = new LinkedHashMap<>(mapCapacity);
		Iterator iterator = config.iterator();

		while (iterator.hasNext()) {
			ControlConfig control = (ControlConfig) iterator.next();
			// Insertion order is kept. With duplicate ids the later config replaces the earlier
			// one but keeps the first position.
			controls.put(control.getId(), control);
		}

		this.controls = controls;
	}

	/**
	 * Determine whether a control that matches both the given ID and type is in the profile.
	 *
	 * @param controlId a control ID
	 * @param controlConfigClass the valid type of control such as BinaryControlConfig, which will
	 * be validated against the found control config
	 * @throws ConfigException if no control configurations match the given controlId and [type]
	 */
	public void requireControl(@NonNull String controlId, @NonNull Class<? extends ControlConfig> controlConfigClass) throws ConfigException {
		System.out.println(controlConfigClass);

		ControlConfig control = this.controls.get(controlId);
		if (control == null) {
			throw new ConfigException("Unknown control: " + controlId);
		} else if (!controlConfigClass.isInstance(control)) {
			throw new ConfigException("Not a " + controlConfigClass + ": " + controlId);
		}
	}

	/**
	 * Determine whether a control is in the profile whose id matches and is an instance of any of
	 * the valid control config subclasses.
	 *
	 * @param controlId a control ID
	 * @param controlConfigClasses an array of  control types that are valid options. The control
	 * wth this controlId will be validated as an instance of any of the given controlConfigClasses
	 * @throws ConfigException if no control configurations match the given [controlId] and [type]
	 */
	public void requireAnyControl(@NonNull String controlId, @NonNull Class<?>... controlConfigClasses) throws ConfigException {
		ControlConfig control = controls.get(controlId);
		if (control == null) {
			throw new ConfigException("Unknown control: " + controlId);
		} else {
			boolean oneSuccessMatches = false;

			for (Class<?> klass : controlConfigClasses) {
				// asSubclass throws ClassCastException for a class that is not a ControlConfig
				// type. With an empty array, any existing control fails.
				if (klass.asSubclass(ControlConfig.class).isInstance(control)) {
					oneSuccessMatches = true;
					break;
				}
			}
			if (!oneSuccessMatches) {
				throw new ConfigException("Not a valid control config: " + controlId);
			}
		}
	}
}
