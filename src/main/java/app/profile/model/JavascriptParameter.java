/*
 * Named string parameter of a script driver, with a hidden flag and a label. Equality compares the
 * name, value, hidden flag and label.
 */
package app.profile.model;

public class JavascriptParameter extends Endpoint {

  private String name;
  private String value;
  private boolean hidden;
  private LocalizedString label;

  public JavascriptParameter(String name, String value, boolean hidden, LocalizedString label, LocalizedString label2) {
    this.name = name;
    this.value = value;
    this.hidden = hidden;
    this.label = label2;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof JavascriptParameter))
      return false;
    JavascriptParameter other = (JavascriptParameter) obj;
    // Null fields are checked first: if this side is null, the other side must be null too;
    // otherwise equals decides. For example, two null names pass, while a null name against "x"
    // fails.
    if (name == null && other.name != null || value == null && other.value != null || label == null && other.label != null)
      return false;
    return (name == null || name.equals(other.name)) && (value == null || value.equals(other.value)) && (hidden == other.hidden)
        && (label == null || label.equals(other.label));
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
