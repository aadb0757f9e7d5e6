/*
 * Maps a profile ID to a directory under the app's private "profiles" directory and opens or lists
 * files inside it. Parceling writes only the ID, and the Creator rebuilds an instance from that
 * ID, so the directory is re-derived on the receiving side. The Creator also lists installed
 * profiles by turning each entry of the profiles directory into an instance and keeping those that
 * pass exists().
 */
package app.profile2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.analytics.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a profile location.
 *
 * @property profileId the system's ID for a profile
 */
public final class ProfileUri implements Parcelable {

	private final String profileId;
	private final File profileDir;

	public ProfileUri(String profileId) {
		this.profileId = profileId;

		// The directory is resolved through the app context on every construction, including
		// unparceling, so that context must already be set.
		File profilesDir = AppContext.getContext().getDir("profiles", Context.MODE_PRIVATE);
		this.profileDir = new File(profilesDir, profileId);
	}


	/**
	 * The system's profileId for this URI.
	 */
	public final String getProfileId() {
		return profileId;
	}

	/**
	 * The file name of the profile.
	 */
	public final String getDisplayName() {
		return profileId;
	}

	/**
	 * Returns true if the file exists on storage.
	 */
	public final boolean exists() {
		boolean exists = hasProfileFile();
		logger.trace("exists(" + toString() + "): " + exists);
		return exists;
	}

	private boolean hasProfileFile() {
		// Both checks are needed: a directory without a regular profile.a3p file does not count as
		// an installed profile.
		return profileDir.isDirectory() && new File(profileDir, "profile.a3p").isFile();
	}

	public String[] listEntries(String dirName) {
		// File.list() returns null when the path is not a directory or cannot be read, so a
		// missing folder such as "res" yields an empty array and callers can loop without a null
		// check.
		@Nullable String[] entries = new File(profileDir, dirName).list();
		return entries != null ? entries : new String[0];
	}

	public InputStream openStream(String fileName) throws FileNotFoundException {
		// A missing file throws FileNotFoundException, which callers use to choose a fallback; the
		// caller must close the returned stream.
		return new FileInputStream(new File(profileDir, fileName));
	}

	@Override
	public String toString() {
		return this.getDisplayName();
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof ProfileUri) {
			// Equality and hashCode use only the ID, since the directory is derived from it.
			return profileId.equals(((ProfileUri) obj).profileId);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return profileId.hashCode();
	}

	/**
	 * Parcelable creator for ProfileUri, which also lists the installed profiles.
	 */
	public static final class Creator implements Parcelable.Creator<ProfileUri> {
		private Creator() {
		}

		@Override
		public ProfileUri createFromParcel(Parcel parcel) {
			String value = parcel.readString();
			if (value == null) {
				throw new IllegalStateException("Could not read String from parcel");
			} else {
				return fromName(value);
			}
		}

		private ProfileUri fromName(String name) {
			return new ProfileUri(name);
		}

		/**
		 * Return the list of valid, installed profiles. Each profile should have a config file and
		 * data folder.
		 */
		public final List<ProfileUri> listInstalled() {
			List<ProfileUri> profiles = new ArrayList<>();

			File profilesDir = AppContext.getContext().getDir("profiles", Context.MODE_PRIVATE);
			if (profilesDir != null) {
				// A null listing from an unreadable directory becomes an empty array; plain files
				// fail exists() because they are not directories.
				for (File file : profilesDir.listFiles() != null ? profilesDir.listFiles() : new File[0]) {
					ProfileUri profile = ProfileUri.CREATOR.fromName(file.getName());
					if (profile.exists()) {
						profiles.add(profile);
					}
				}
				getLogger().debug("Installed profiles: " + profiles);
			}
			return profiles;
		}

		@Override
		public ProfileUri[] newArray(int size) {
			return new ProfileUri[size];
		}
	}

	public static final Creator CREATOR = new Creator();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the ID, matching the single readString in createFromParcel.
		dest.writeString(profileId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Logger getLogger() {
		return logger;
	}



	private static final Logger logger = LoggerFactory.getLogger("ProfileUri");
}
