package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;
import app.profile.model.SipEndpoint;

/**
 * Configuration object for a SIP call control element.
 */
public class SipCallConfig extends StatelessControlConfig {

    /**
     * Port limits are 1000 to 65535. Nothing in this class checks values against them.
     */
    public static final int PORT_RANGE_MAXIMUM = 65535;
    public static final int PORT_RANGE_MINIMUM = 1000;

    private SipEndpoint localSipProfile;
    private SipEndpoint peerSipProfile;
    private String dtmfTones;

    /**
     * Constructs a SIP call control configuration.
     *
     * @param uuid the UUID of the configuration
     * @param label the localized label
     * @param localSipProfile a local SIP account configuration
     * @param peerSipProfile the SIP peer configuration
     * @param dtmfTones the DTMF tones to send
     */
    public SipCallConfig(final String uuid, final LocalizedString label, final SipEndpoint localSipProfile,
            final SipEndpoint peerSipProfile, final String dtmfTones) {
        super(uuid, label);
        this.localSipProfile = localSipProfile;
        this.peerSipProfile = peerSipProfile;
        // Stored as given, with no protectNull, so any of these may be null.
        this.dtmfTones = dtmfTones;
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitSipCall(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SIP_CALL;
    }

    /**
     * Returns the dtmf tones to send.
     *
     * @return The dtmf tones.
     */
    public String getDtmfTones() {
        return this.dtmfTones;
    }

    /**
     * Returns the localSipProfile.
     *
     * @return a local SIP profile
     */
    public SipEndpoint getLocalSipProfile() {
        return this.localSipProfile;
    }

    /**
     * Returns the peerSipProfile.
     *
     * @return The peerSipProfile.
     */
    public SipEndpoint getPeerSipProfile() {
        return this.peerSipProfile;
    }

    /**
     * Sets the dtmfTones.
     *
     * @param dtmfTones a new value for dtmfTones
     *
     */
    public void setDtmfTones(final String dtmfTones) {
        // These setters fire no property change events.
        this.dtmfTones = dtmfTones;
    }

    /**
     * Sets the localSipProfile.
     *
     * @param localSipProfile a SIP profile that will be used
     *
     */
    public void setLocalSipProfile(final SipEndpoint localSipProfile) {
        this.localSipProfile = localSipProfile;
    }

    /**
     * Sets the peerSipProfile.
     *
     * @param peerSipProfile a SIP profile acting as peer
     *
     */
    public void setPeerSipProfile(final SipEndpoint peerSipProfile) {
        this.peerSipProfile = peerSipProfile;
    }

    /**
     * Constructs a new SIP call config using the given one as prototype.
     * @param uuid The UUID.
     * @param o the config to copy
     */
    public SipCallConfig(final String uuid, final SipCallConfig o) {
        super(uuid, o);
        // New SipEndpoint objects are built from o's, so the copy never holds o's endpoint
        // instances.
        this.localSipProfile = new SipEndpoint(o.localSipProfile);
        this.peerSipProfile = new SipEndpoint(o.peerSipProfile);
        // Strings are immutable, so sharing the reference is enough.
        this.dtmfTones = o.dtmfTones;
    }
}
