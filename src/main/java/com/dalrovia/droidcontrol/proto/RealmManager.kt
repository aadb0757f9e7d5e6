package com.dalrovia.droidcontrol.proto

import app.profile.SettingsSnapshot
import app.profile.model.Profile

/**
 * Creates the realm of the active profile, with the connection settings of the moment, and
 * destroys it again when the profile is deactivated.
 */
class RealmManager private constructor() {

    fun createRealm(profile: Profile, connectionSettings: SettingsSnapshot): Realm =
        RealmImpl(profile, connectionSettings)

    fun destroyRealm(realm: Realm) {
        (realm as RealmImpl).destroy()
    }

    companion object {
        val instance = RealmManager()
    }
}
