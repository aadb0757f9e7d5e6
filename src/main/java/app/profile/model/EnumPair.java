/*
 * Immutable value that pairs a ScreenType with an Orientation. Equality and hashing use both
 * members, so it can serve as a map key or set element.
 */
package app.profile.model;

public class EnumPair {

  private final ScreenType source;
  private final Orientation target;

  public EnumPair(ScreenType source, Orientation target) {
    this.source = source;
    this.target = target;
  }

  public Orientation getTarget() {
    return target;
  }

  public ScreenType getSource() {
    return source;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof EnumPair))
      return false;
    EnumPair that = (EnumPair) other;
    return source == that.source && target == that.target;
  }

  @Override
  public int hashCode() {
    // XORs the two member hashes, so equal pairs always give equal hashes, as equals requires.
    return source.hashCode() ^ target.hashCode();
  }

  @Override
  public String toString() {
    return source.name() + " " + target.name();
  }

}
