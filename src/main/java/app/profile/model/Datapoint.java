/*
 * Base type for a named value bound to a connection; subclasses supply its value type and whether
 * it can be read or written. Renames are announced through the inherited property-change call,
 * while refresh-interval changes are not announced.
 */
package app.profile.model;

import knx.protocol.CodedValue;

public abstract class Datapoint extends Entity {
	private int refreshInterval;
	private Connection connection;
	private String name;

	Datapoint(String id, Connection connection, String name) {
		super(id);
		this.refreshInterval = 0;
		this.connection = connection;
		this.name = name;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int interval) {
		this.refreshInterval = interval;
	}

	public abstract CodedValue getValueType();

	public abstract boolean isReadable();

	public abstract boolean isWritable();

	@Override
	public String toString() {
		// A null connection makes this throw a NullPointerException.
		return connection.getAddress() + ":" + name;
	}
}
