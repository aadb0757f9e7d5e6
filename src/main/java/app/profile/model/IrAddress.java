/*
 * Connection of type IR that adds a host and port to reach, an IR device kind and a channel
 * number. Only the device kind and channel can change after construction.
 */
package app.profile.model;

public class IrAddress extends Connection {

  public enum IrDeviceType {
    IRTRANS, BROADLINK
  }

  private String host;
  private int port;
  private IrDeviceType deviceType;
  private int channel;

  public IrAddress(String connectionid, String address, String host, int port, IrDeviceType type, int channel) {
    super(ConnectionType.IR, connectionid, address);
    this.host = host;
    this.port = port;
    setDeviceType(type);
    setChannel(channel);
  }

  public String getHost() {
    return host;
  }

  public IrDeviceType getDeviceType() {
    return deviceType;
  }

  public int getChannel() {
    return channel;
  }

  public void setDeviceType(IrDeviceType type) {
    this.deviceType = type;
  }

  public void setChannel(int channel) {
    this.channel = channel;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    // Leaves out the device kind and channel, so two addresses that differ only in those print the
    // same.
    return "(" + getAddress() + ", " + getType() + ", " + host + ", " + port + ")";
  }

}
