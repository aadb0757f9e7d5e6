package app.rule;

/**
 * An exception indicating a configuration error found during serialization or deserialization.
 */
public final class ConfigException extends Exception {
	/**
	 * Thrown for unknown or wrongly typed controls found in rule data.
	 */
	public ConfigException(String detailMessage) {
		super(detailMessage);
	}

	public ConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ConfigException(Throwable throwable) {
		super(throwable);
	}
}
