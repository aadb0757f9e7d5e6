/*
 * Holds the connection settings for a remote control: host, port, user name and password. All four
 * are plain mutable fields whose setters fire no change notification. As a stateless control it
 * exposes no variables, and accept dispatches to the visitor's matching method.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;

public class SqueezeBoxRemoteConfig extends StatelessControlConfig {

    private String host;
    private int port;
    private String userName;
    private String password;

    public SqueezeBoxRemoteConfig(String id, LocalizedString label) {
        // Starts with empty strings and port 0, so no field is null.
        this(id, label, "", 0, "", "");
    }

    public SqueezeBoxRemoteConfig(
        String id,
        LocalizedString label,
        String host,
        int port,
        String userName,
        String password)
    {
        super(id, label);
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitSqueezeBoxRemote(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SQUEEZE_BOX_REMOTE;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Puts a fixed prefix before the parenthesized label built by ControlConfig.
        return "SqueezeBox remote " + super.toString();
    }

    /**
     * Copies under a new id. The strings are immutable and the port is a primitive, so later
     * setter calls on either config leave the other unchanged.
     */
    public SqueezeBoxRemoteConfig(String id, SqueezeBoxRemoteConfig original) {
        super(id, original);
        host = original.host;
        port = original.port;
        userName = original.userName;
        password = original.password;
    }
}
