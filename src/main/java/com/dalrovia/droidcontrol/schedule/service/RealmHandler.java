/*
 * Callback that takes one Realm. Having a single method lets it be implemented as a lambda.
 */
package com.dalrovia.droidcontrol.schedule.service;

import com.dalrovia.droidcontrol.proto.Realm;

public interface RealmHandler {
    void handle(Realm profile);
}
