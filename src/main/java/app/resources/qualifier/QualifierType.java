/*
 * Lists qualifier kinds; each parses a spec segment through its subclass, returning null when the
 * text does not fit, except ID, which accepts anything. Declaration order fixes the spec layout
 * and the match priority.
 */
package app.resources.qualifier;

public enum QualifierType {
  ID {
    @Override
    public Qualifier<?> parse(String value) {
      return IdQualifier.forId(value);
    }
  },
  LANGUAGE {
    @Override
    public Qualifier<?> parse(String value) {
      return LanguageQualifier.fromString(value);
    }
  },
  DISPLAY_SIZE {
    @Override
    public Qualifier<?> parse(String value) {
      return SizeQualifier.fromString(value);
    }
  },
  DISPLAY_ORIENTATION {
    @Override
    public Qualifier<?> parse(String value) {
      return OrientationQualifier.fromName(value);
    }
  },
  DISPLAY_DENSITY {
    @Override
    public Qualifier<?> parse(String value) {
      return DensityQualifier.fromString(value);
    }
  };
  
  public abstract Qualifier<?> parse(String value);
}
