/*
 * Enumerates the icons a control can show, with NONE for no icon.
 */
package com.dalrovia.droidcontrol.config.control;

public enum ControlIcon {
    NONE, ARROW, ARROW_INVERTED, CURTAINS, CURTAINS_INVERTED, LIGHT, SIGN, VOLUME
}
