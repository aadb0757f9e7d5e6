/*
 * Maps an id to a profile variable's name from the store; a missing store, variable or name falls
 * back to the bracketed id from DefaultResolver.
 */
package app.calendar.resolve;

import app.profile.variable.ProfileVariable;
import app.profile.variable.ProfileVariableStore;

public final class ProfileResolver implements StringResolver {

	private final ProfileVariableStore profileStore;

	public ProfileResolver(ProfileVariableStore profileStore) {
		this.profileStore = profileStore;
	}

	@Override
	public String resolve(String id) {
		ProfileVariableStore store = profileStore;
		ProfileVariable var = store != null ? store.findVariable(id) : null;
		String label = var != null ? var.getName() : null;
		if (label == null)
			label = DefaultResolver.Companion.instance().resolve(id);
		return label;
	}
}
