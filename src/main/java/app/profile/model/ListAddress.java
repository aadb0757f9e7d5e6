/*
 * Base class for connections that carry an ordered list of name-value entries, described in
 * toString.
 */
package app.profile.model;

import java.util.List;

public abstract class ListAddress extends Connection {

  public static class ListEntry {

    private final String name;
    private final int value;

    public ListEntry(String name, int value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public int getValue() {
      return value;
    }

  }

  /**
   * Package-visible so that subclasses can walk the entries directly. The list is kept exactly as
   * it was passed in.
   */
  List<ListAddress.ListEntry> items;

  ListAddress(ConnectionType type, String id, String address, List<ListAddress.ListEntry> items) {
    super(type, id, address);
    this.items = items;
  }

  public List<ListAddress.ListEntry> getItems() {
    return items;
  }

  String describeItems() {
    // Joins the entries as name:value with ", " between them and no trailing separator. For
    // example, entries on=1 and off=0 give "on:1, off:0", and an empty list gives "".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      ListAddress.ListEntry item = items.get(i);
      sb.append(item.getName());
      sb.append(":");
      sb.append(item.getValue());
      if (i < items.size() - 1)
        sb.append(", ");
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "(" + getAddress() + ", " + getType() + ", " + describeItems() + ")";
  }

}
