/*
 * Gives each profile its own private SharedPreferences file, named from the profile id, and wraps
 * it in PrefixedPreferences so every key is stored with a "profile." prefix. Callers use plain
 * keys: the wrapper and its PrefixedEditor add the prefix on each get, put, contains and remove,
 * and getAll strips it again. Change listeners are registered on the underlying file, so they
 * receive the stored, prefixed keys.
 */
package app.profile

import android.annotation.SuppressLint
import android.content.SharedPreferences
import app.analytics.AppContext
import app.profile.model.Profile
import org.slf4j.LoggerFactory

/**
 * Stores arbitrary "profile_x" in Shared Preferences.
 * This allows isolation of related setting.
 */
object ProfilePreferences {

    private val logger = LoggerFactory.getLogger("ProfilePreferences")

    /**
     * Profile id "42" maps to the file profile_42_preferences; MODE_PRIVATE keeps it to this app.
     */
    private fun prefsFor(profileId: String): SharedPreferences =
            AppContext.getContext().getSharedPreferences("profile_${profileId}_preferences", android.content.Context.MODE_PRIVATE)

    fun forProfile(profile: Profile): PrefixedPreferences =
            forProfileId(profile.id)

    /**
     * A new wrapper is built on each call, but wrappers for the same id read the same named
     * preferences file, so writes through one show through the others.
     */
    fun forProfileId(profileId: String): PrefixedPreferences =
            PrefixedPreferences(preferences = prefsFor(profileId), prefix = "profile.")


    class PrefixedPreferences(private val preferences: SharedPreferences, private val prefix: String) : SharedPreferences {

        private fun String.prefixKey(): String = "${this@PrefixedPreferences.prefix}${this}"

        // Each put or remove prefixes the key and returns this wrapper rather than the inner
        // editor, so chained calls keep prefixing.
        inner class PrefixedEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

            fun unsupported(): Nothing = throw UnsupportedOperationException("not yet implemented")

            override fun apply() {
                editor.apply()
            }

            override fun clear(): SharedPreferences.Editor = unsupported()

            override fun commit(): Boolean = editor.commit()

            override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor =
                    editor.putBoolean(key.prefixKey(), value).let { this }


            override fun putFloat(key: String, value: Float): SharedPreferences.Editor =
                    editor.putFloat(key.prefixKey(), value).let { this }

            override fun putInt(key: String, value: Int): SharedPreferences.Editor =
                    editor.putInt(key.prefixKey(), value).let { this }

            override fun putLong(key: String, value: Long): SharedPreferences.Editor =
                    editor.putLong(key.prefixKey(), value).let { this }

            override fun putString(key: String, value: String?): SharedPreferences.Editor =
                    editor.putString(key.prefixKey(), value).let { this }

            override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor =
                    editor.putStringSet(key.prefixKey(), values).let { this }


            override fun remove(key: String): SharedPreferences.Editor = editor.remove(key.prefixKey()).let { this }

        }

        // The returned editor writes nothing until the caller calls apply or commit on it.
        @SuppressLint("CommitPrefEdits")
        override fun edit(): PrefixedEditor = PrefixedEditor(preferences.edit())

        override fun contains(key: String): Boolean =
                preferences.contains(key.prefixKey())

        // Keeps only entries stored under the prefix and strips it, so "profile.volume" is
        // returned as "volume"; keys in the file without the prefix are left out.
        override fun getAll(): Map<String, *> =
                preferences.all.filter { it.key.startsWith(prefix) }
                        .mapKeys { it.key.substring(prefix.length) }

        override fun getBoolean(key: String, defValue: Boolean): Boolean =
                preferences.getBoolean(key.prefixKey(), defValue)

        override fun getFloat(key: String, defValue: Float): Float =
                preferences.getFloat(key.prefixKey(), defValue)

        override fun getInt(key: String, defValue: Int): Int =
                preferences.getInt(key.prefixKey(), defValue)

        override fun getLong(key: String, defValue: Long): Long =
                preferences.getLong(key.prefixKey(), defValue)

        override fun getString(key: String, defValue: String?): String? =
                preferences.getString(key.prefixKey(), defValue)

        override fun getStringSet(key: String, defValues: MutableSet<String>?): Set<String>? =
                preferences.getStringSet(key.prefixKey(), defValues)


        override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
                preferences.registerOnSharedPreferenceChangeListener(listener)


        override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
                preferences.unregisterOnSharedPreferenceChangeListener(listener)

    }

}
