/*
 * Builds the display label for a control configuration by dispatching on its control type. Blinds,
 * value displays and webcam viewers get their own rules, media buttons are left to the subclass,
 * and the remaining types show their plain localized label.
 */
package app.control.util;

import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;

public abstract class ControlLabelFormatter {

    private String blindsLabel(BlindsConfig c) {
        // With separate labels the down label comes first, so labels "Down" and "Up" format as
        // "Down | Up".
        if (!c.isUseSingleLabel()) {
            String down = c.getDownLabel().getLocalized();
            String up = c.getUpLabel().getLocalized();
            return String.format("%s | %s", down, up);
        } else {
            return c.getLabel().getLocalized();
        }
    }

    private String defaultLabel(ControlConfig c) {
        return c.getLabel().getLocalized();
    }

    protected abstract String mediaButtonLabel(MediaButtonConfig c);

    private String valueDisplayLabel(ValueDisplayConfig c) {
        String s = c.getLabel().getLocalized();
        // A label that is empty or only whitespace, such as "  ", is replaced by the localized
        // value description.
        if (s.trim().isEmpty())
            s = c.getValueDescription().getLocalized();
        return s;
    }

    private String webcamViewerLabel(WebcamViewerConfig c) {
        return c.getUrl();
    }

    public String format(ControlConfig c) {
        switch (c.getControlType()) {
            case BLINDS:
                return blindsLabel((BlindsConfig) c);
            case MEDIA_BUTTON:
                return mediaButtonLabel((MediaButtonConfig) c);
            case WEBCAM_VIEWER:
                return webcamViewerLabel((WebcamViewerConfig) c);
            case VALUE_DISPLAY:
                return valueDisplayLabel((ValueDisplayConfig) c);

            case BUTTON:
            case LABEL:
            case RGB:
            case SCENE_BUTTON:
            case SIP_CALL:
            case SLIDER:
            case SLIDER_SWITCH:
            case SNAPPER:
            case SNAPPER_SWITCH:
            case SQUEEZE_BOX_REMOTE:
            case SWITCH:
                return defaultLabel(c);
        }
        // Reached for any control type not listed in the switch.
        throw new IllegalStateException();
    }
}
