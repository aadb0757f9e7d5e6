/*
 * Holds a username and password, both fixed at construction, with no checks on either value.
 */
package com.dalrovia.droidcontrol.license;

public final class Credentials {
	private final String username;
	private final String password;

	public final String getUsername() {
		return this.username;
	}

	public final String getPassword() {
		return this.password;
	}

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
