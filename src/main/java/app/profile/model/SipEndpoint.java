/*
 * Describes a SIP endpoint by host, domain and port, with optional password, proxy, realm,
 * transport and a secure flag. The copy constructor duplicates every field.
 */
package app.profile.model;

public class SipEndpoint extends Endpoint {
	private String host;
	private String password;
	private String proxy;
	private String domain;
	private int port;
	private SipTransport transport;
	private String realm;
	private boolean secure;

	public SipEndpoint(String host, String domain, int port) {
		this.password = null;
		// UDP transport and the secure flag stay in force unless set later; the port default is at
		// once overwritten by the argument.
		this.port = 5060;
		this.transport = SipTransport.UDP;
		this.secure = true;
		this.host = host;
		this.domain = domain;
		this.port = port;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setTransport(SipTransport transport) {
		this.transport = transport;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(this.host).append('@').append(this.domain);
		// The port is shown only when it differs from the standard SIP port 5060: host a, domain b
		// and port 5080 give a@b:5080.
		if (port != 5060)
			str.append(':').append(port);
		return str.toString();
	}

	public SipEndpoint(SipEndpoint other) {
		this.host = other.host;
		this.password = other.password;
		this.proxy = other.proxy;
		this.domain = other.domain;
		this.port = other.port;
		this.transport = other.transport;
		this.realm = other.realm;
		this.secure = other.secure;
	}

	public enum SipTransport {
		UDP, TCP
	}

}
