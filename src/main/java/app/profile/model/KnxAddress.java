/*
 * Datapoint on a KNX connection, with a datapoint type and optional read and write group
 * addresses. Whether it can be read or written follows only from which of the two addresses is
 * present.
 */
package app.profile.model;

import knx.protocol.DatapointType;
import knx.protocol.GroupAddress;

public class KnxAddress extends Datapoint {

  private DatapointType datapointType;
  private GroupAddress readAddress;
  private GroupAddress writeAddress;

  public KnxAddress(String id, KnxListAddress connection, DatapointType datapointType, String label, GroupAddress readAddress,
      GroupAddress writeAddress) {
    super(id, connection, label);
    this.datapointType = datapointType;
    this.readAddress = readAddress;
    this.writeAddress = writeAddress;
  }

  @Override
  public boolean isReadable() {
    // A missing read address makes the datapoint unreadable; isWritable applies the same rule to
    // the write address.
    return readAddress != null;
  }

  @Override
  public boolean isWritable() {
    return writeAddress != null;
  }

  @Override
  public KnxListAddress getConnection() {
    // The constructor accepts only a KnxListAddress as its connection, and this cast relies on
    // that.
    return (KnxListAddress) super.getConnection();
  }

  @Override
  public DatapointType getValueType() {
    return datapointType;
  }

  public GroupAddress getReadAddress() {
    return readAddress;
  }

  public GroupAddress getWriteAddress() {
    return writeAddress;
  }

  @Override
  public String toString() {
    return super.toString() + ":" + datapointType + ":" + readAddress + ":" + writeAddress;
  }
}
