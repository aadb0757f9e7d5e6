package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration object for a scene button element.
 */
public class SceneButtonConfig extends StatelessControlConfig {

    /**
     * Null until setScene is called.
     */
    private Map<String, String> scene;
    private Set<String> targetControlIds;

    /**
     * Constructs a new scene button config.
     * @param uuid the UUID
     * @param label the label
     */
    public SceneButtonConfig(final String uuid, final LocalizedString label) {
        super(uuid, label);
        // Collections.emptySet() is immutable and adding to it throws, so replace it with
        // setTargetControlIds.
        this.targetControlIds = Collections.emptySet();
    }

    @Override
    public <V> V accept(final ControlVisitor<V> visitor) {
        return visitor.visitSceneButton(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SCENE_BUTTON;
    }

    /**
     * Returns the scene.
     *
     * @return The scene.
     */
    public Map<String, String> getScene() {
        return this.scene;
    }

    /**
     * Returns the targetControlIds.
     * @return The targetControlIds.
     */
    public Set<String> getTargetControlIds() {
        return this.targetControlIds;
    }

    /**
     * Sets the scene.
     * @param scene a new value for scene
     *
     */
    public void setScene(final Map<String, String> scene) {
        this.scene = scene;
    }

    /**
     * Sets the targetControlIds.
     * @param targetControlIds IDs of the target controls
     *
     */
    public void setTargetControlIds(final Set<String> targetControlIds) {
        // Stores the caller's set itself, so later changes by the caller show through here.
        this.targetControlIds = targetControlIds;
    }


    @Override
    public String toString() {
        return "Scene Button " + super.toString();
    }

    /**
     * Constructs a new scene button config using the given one as prototype.
     * @param uuid the UUID
     * @param o the config to copy
     */
    public SceneButtonConfig(final String uuid, final SceneButtonConfig o) {
        super(uuid, o);
        // A new HashSet, so the copy's IDs can change without touching o's. A null set in o throws
        // NullPointerException.
        this.targetControlIds = new HashSet<String>(o.targetControlIds);
        this.scene = o.scene == null ? null : new HashMap<String, String>(o.scene);
    }


}
