/*
 * Lists the kinds of control; each concrete config's getControlType returns one of these
 * constants.
 */
package com.dalrovia.droidcontrol.config.control;

public enum ControlType {

    ALL,
    BLINDS,
    BUTTON,
    MEDIA_BUTTON,
    LABEL,
    RGB,
    SCENE_BUTTON,
    SIP_CALL,
    SLIDER,
    SLIDER_SWITCH,
    SNAPPER,
    SNAPPER_SWITCH,
    SQUEEZE_BOX_REMOTE,
    SWITCH,
    VALUE_DISPLAY,
    WEBCAM_VIEWER;

}
