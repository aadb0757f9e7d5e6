/*
 * List connection of type KNX, built from an ordered list of named integer entries.
 */
package app.profile.model;

import java.util.List;

public class KnxListAddress extends ListAddress {

  public KnxListAddress(String connectionId, String address, List<ListEntry> items) {
    super(ConnectionType.KNX, connectionId, address, items);
  }

}
