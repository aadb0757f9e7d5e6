/*
 * Callback with no data; the event log calls onEvent after each entry it appends.
 */
package com.dalrovia.droidcontrol.schedule.events;

public interface EventListener {
    void onEvent();
}
