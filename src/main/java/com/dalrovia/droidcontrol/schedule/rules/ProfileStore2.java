package com.dalrovia.droidcontrol.schedule.rules;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.AppContext;

import com.dalrovia.util.EqualityUtil;
import com.dalrovia.util.fileio.FileUtils;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages {@link ProfileStore} instances identified by their profile ids.
 */
public final class ProfileStore2 {

	/**
	 * Application context from AppContext, used for the profile dirs and passed to every
	 * ProfileStore created here.
	 */
	private final Context context;

	private final SharedPreferences preferences;

	/** Caches loaded Profile stores. */
	private Map<String, ProfileStore> profilesById;

	/**
	 * Null means either "not read yet" or "no active profile stored", so an empty preference is
	 * re-read on each getActiveProfile call.
	 */
	private volatile ProfileKey activeProfile;

	private final File profilesDir;

	/**
	 * Constructs a new ProfileStore2 using the private "profiles" folder and preferences of the application context.
	 */
	public ProfileStore2() {
		context = AppContext.getContext();
		profilesDir = context.getDir("profiles", Context.MODE_PRIVATE);
		preferences = context.getSharedPreferences("profiles_store_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the mapping of folder name to profile store, scanning the profiles dir on first use.
	 *
	 * @return the mapping of folder name to profile store
	 */
	private Map<String, ProfileStore> loadedProfiles() {
		// Scans the directory once; after clear the field is null again and the next call rescans.
		if (profilesById != null) {
			return profilesById;
		}
		// Copied into a mutable map because scanProfileDirectory may return the read-only empty
		// map, and getProfile puts into this map.
		profilesById = MapsKt.toMutableMap(scanProfileDirectory());
		return profilesById;
	}

	/**
	 * Scans the profiles dir to determine the names of the profile stores to be loaded.
	 *
	 * @return the stores to be loaded
	 */
	private Map<String, ProfileStore> scanProfileDirectory() {
		final Map<String, ProfileStore> result;
		if (profilesDir != null) {
			String[] fileNames = profilesDir.list();
			if (fileNames != null) {
				// Capacity is sized from the file count so the names fit without rehashing, and is
				// never below 16.
				int initialCapacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(fileNames.length), 16);
				result = new LinkedHashMap<>(initialCapacity);
				for (String key : fileNames) {
					// The store itself is created lazily in getProfile.
					result.put(key, null);
				}
			} else {
				result = MapsKt.emptyMap();
			}
		}
		else {
			result = MapsKt.emptyMap();
		}
		return result;
	}

	/**
	 * Reads the active profile from preferences.
	 *
	 * @return the active profile
	 */
	private ProfileKey readActiveProfile() {
		// Both keys must be present. A stored revision of -1 reads back as "no active profile".
		String idFromPrefs = preferences.getString("activeProfileId", null);
		int revisionFromPrefs = preferences.getInt("activeProfileRevision", -1);
		if (idFromPrefs != null && revisionFromPrefs != -1) {
			return new ProfileKey(idFromPrefs, revisionFromPrefs);
		}
		return null;
	}

	/**
	 * Writes the active profile to preferences, or removes it if {@code profileKey} is null.
	 */
	private void writeActiveProfile(ProfileKey profileKey) {
		SharedPreferences.Editor editor = preferences.edit();
		if (profileKey == null) {
			editor.remove("activeProfileId");
			editor.remove("activeProfileRevision");
		}
		else {
			editor.putString("activeProfileId", profileKey.getProfileId());
			editor.putInt("activeProfileRevision", profileKey.getRevision());
		}
		// apply() writes asynchronously; the in-memory field is updated by the caller right after,
		// so readers see the new value first.
		editor.apply();
	}

	/** Returns the key for the active profile. */
	public ProfileKey getActiveProfile() {
		if (activeProfile == null) {
			activeProfile = readActiveProfile();
		}
		return activeProfile;
	}

	/** Returns the ids of the profile stores managed by this ProfileStore2. */
	public Set<String> getProfileIds() {
		// Returns a copy, so callers can't change the cache through it.
		return new HashSet<>(loadedProfiles().keySet());
	}

	/** Returns the store for the given profile id, creating it on first access. */
	public ProfileStore getProfile(String profileId) {
		// An empty id would make new File(profilesDir, "") point at the profiles dir itself.
		if (profileId == null || profileId.length() <= 0) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		Map<String, ProfileStore> profileByIds = loadedProfiles();
		ProfileStore ps = profileByIds.get(profileId);
		if (ps == null) {
			ps = new ProfileStore(context, new File(profilesDir, profileId), profileId);
			profileByIds.put(profileId, ps);
		}
		return ps;
	}

	/** Stores the active profile; an unchanged value is only written again if {@code forceWrite} is set. */
	public void setActiveProfile(ProfileKey activeProfile, boolean forceWrite) {
		// Compares against the field only, without reading preferences first.
		if (forceWrite || !EqualityUtil.objectsEqual(activeProfile, this.activeProfile)) {
			writeActiveProfile(activeProfile);
			this.activeProfile = activeProfile;
		}
	}

	/** Deletes all loaded profile stores and the profiles dir and resets the active profile. */
	public void clear() {
		if (profilesById != null) {
			for (ProfileStore profileStore : profilesById.values()) {
				if (profileStore != null) {
					profileStore.delete();
				}
			}
		}
		FileUtils.deleteDirectory(profilesDir);
		profilesById = null;
		setActiveProfile(null, true);
	}
}
