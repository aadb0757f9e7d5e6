/*
 * Names 29 remote keys: ten digits, four directions, mute and two volume keys, seven playback
 * keys, then POWER, OKAY, MENU, BACK and CUSTOM.
 */
package com.dalrovia.droidcontrol.config.control;

public enum RemoteKey {

    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    MUTE,
    VOLUME_UP,
    VOLUME_DOWN,
    BACKWARD_SKIP,
    BACKWARD,
    STOP,
    PAUSE,
    PLAY,
    FORWARD,
    FORWARD_SKIP,
    POWER,
    OKAY,
    MENU,
    BACK,
    CUSTOM;


}
