/*
 * List connection of type SONOS whose entries carry an extra label. That label is printed instead
 * of name:value when an entry has no name.
 */
package app.profile.model;

import java.util.ArrayList;
import java.util.List;

public class SonosAddress extends ListAddress {

  public static class SonosEntry extends ListEntry {

    private final String label;

    public SonosEntry(String label, int value, String altLabel) {
      super(label, value);
      this.label = altLabel;
    }

    public String getLabel() {
      return label;
    }

  }

  public SonosAddress(String connectionId, String address, List<SonosEntry> items) {
    // The entries are copied into a new list typed for the base class, and describeItems later
    // casts each one back to SonosEntry.
    super(ConnectionType.SONOS, connectionId, address, new ArrayList<ListEntry>(items));
  }

  @Override
  protected String describeItems() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      SonosEntry item = (SonosEntry) items.get(i);
      // A null name counts as empty. For example, an entry with name "", value 3 and label
      // "Kitchen" prints "Kitchen", while one named "vol" with value 3 prints "vol:3".
      if (item.getName() == null || item.getName().isEmpty()) {
        result.append(item.getLabel());
      } else {
        result.append(item.getName());
        result.append(":");
        result.append(item.getValue());
      }
      if (i < items.size() - 1)
        result.append(", ");
    }
    return result.toString();
  }

}
