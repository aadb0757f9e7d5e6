package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;

/**
 * Configuration for a media button.
 */
public class MediaButtonConfig extends ButtonConfig {

    private RemoteKey type;

    /**
     * Constructs a new media button config.
     * @param uuid the UUID
     * @param label the label
     * @param note an optional description
     * @param type the media button type
     * @param clickSequence the click action sequence
     */
    public MediaButtonConfig(final String uuid, final LocalizedString label, final String note,
            final RemoteKey type, final ActionList clickSequence) {
        // The click sequence becomes the button-up sequence. The down sequence starts from null
        // and takes whatever protectNull gives for it.
        super(uuid, label, clickSequence, null);
        // The note is not a base constructor argument, so it is set after super.
        setNote(note);
        this.type = type;
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitMediaButton(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.MEDIA_BUTTON;
    }

    /**
     * Returns the mediaButtonType.
     * @return The mediaButtonType.
     */
    public RemoteKey getMediaButtonType() {
        return this.type;
    }

    /**
     * Sets the mediaButtonType.
     * @param type the media button type
     */
    public void setMediaButtonType(final RemoteKey type) {
        final RemoteKey previousType = this.type;
        this.type = type;
        // Unlike the inherited sequence setters, this fires a property change.
        firePropertyChange("mediaButtonType", previousType, type);
    }

    @Override
    public String toString() {
        return "MediaButton " + super.toString();
    }

    /**
     * Constructs a new media button config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public MediaButtonConfig(final String uuid, final MediaButtonConfig o) {
        super(uuid, o);
        // The base copy constructor already copied the sequences. type is shared with o.
        this.type = o.type;
    }
}
