/*
 * Reads app settings from the shared preferences supplied by AppContext through the single CACHED
 * reader; each getter does a fresh lookup on every call and returns its default when the key is
 * absent.
 */
package app.profile;

import android.content.SharedPreferences;

import app.analytics.AppContext;

public class AppSettings {

	public final static SettingsReader CACHED = new SettingsReader();

	//------------------------------

    public static final class SettingsReader {

        private SettingsReader() {
        }

        public boolean isAcknowledgeUnknownPackets() {
            return prefs().getBoolean("acknowledgeUnknownPackets", false);
        }

        public String getLanguage() {
        	return prefs().getString("language", null);
		}

		/**
		 * The rate is stored as a string, so a value that is not a valid integer, such as "abc",
		 * falls back to 30, the same value used when the key is missing.
		 */
		public int getPacketsPerSecond() {
			int packetsPerSecond;
			try {
				String packetsPerSecondPref = prefs().getString("packetsPerSecond", String.valueOf(30));
				packetsPerSecond = Integer.parseInt(packetsPerSecondPref);
			} catch (NumberFormatException ex) {
				packetsPerSecond = 30;
			}
			return packetsPerSecond;
		}

        public boolean isSuppressIdenticalAcks() {
            return prefs().getBoolean("suppressIdenticalAcks", true);
		}

        public boolean isWaitForConfirmation() {
            return prefs().getBoolean("waitForConfirmation", false);
        }

		private SharedPreferences prefs() {
            return AppContext.getPreferences();
        }
    }
}
