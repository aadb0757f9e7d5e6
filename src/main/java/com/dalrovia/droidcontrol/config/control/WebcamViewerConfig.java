/*
 * Configures a webcam viewer with a URL, a refresh interval and a motion JPEG flag. As a stateless
 * control it exposes no variables, and accept routes visitors to visitWebcamViewer.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;

public class WebcamViewerConfig extends StatelessControlConfig {

    /**
     * Lower bound for the refresh interval. The constructors and setter here store values without
     * checking it; the default of 5000 lies above it.
     */
    public static final int MIN_REFRESH_INTERVAL = 500;

    private String url;
    private int refreshInterval;
    private boolean motionJpeg;

    public WebcamViewerConfig(String id, LocalizedString label) {
        this(id, "", 5000, false);
    }

    public WebcamViewerConfig(String id, String url, int refreshInterval, boolean motionJpeg) {
        // The cast is needed because a bare null would match both superclass constructors and fail
        // to compile.
        super(id, (LocalizedString) null);
        this.url = url;
        this.refreshInterval = refreshInterval;
        this.motionJpeg = motionJpeg;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitWebcamViewer(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.WEBCAM_VIEWER;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMotionJpeg() {
        return motionJpeg;
    }

    public void setMotionJpeg(boolean motionJpeg) {
        this.motionJpeg = motionJpeg;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setUrl(String url) {
        // Only URL changes are announced, as "url"; the refresh interval and motion JPEG setters
        // assign silently.
        String oldUrl = this.url;
        this.url = url;
        firePropertyChange("url", oldUrl, url);
    }

    @Override
    public String toString() {
        return "Webcam viewer (" + url + ")";
    }

    /**
     * Copies under a new id; the string is immutable and the other two are primitives, so the
     * copies stay independent.
     */
    public WebcamViewerConfig(String id, WebcamViewerConfig original) {
        super(id, original);
        url = original.url;
        refreshInterval = original.refreshInterval;
        motionJpeg = original.motionJpeg;
    }
}
