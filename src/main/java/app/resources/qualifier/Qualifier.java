/*
 * Base for the qualifier kinds: an immutable triple of type, spec name and typed value, built only
 * by subclasses in this package.
 */
package app.resources.qualifier;

public abstract class Qualifier<T> {
  private final QualifierType type;
  private final String name;
  private final T value;
  
  Qualifier(QualifierType type, String name, T value) {
    this.type = type;
    this.name = name;
    this.value = value;
  }
  
  public final String getName() {
    return name;
  }
  
  public final QualifierType getType() {
    return type;
  }
  
  public final T getValue() {
    return value;
  }
  
  @Override
  public boolean equals(Object other) {
    if(!(other instanceof Qualifier))
      return false;
    
    final Qualifier<?> q = (Qualifier<?>)other;
    // The name is not compared, only type and value; ResourceConfig equality and hashing build on
    // this through its qualifier map.
    return this.type == q.type && this.value.equals(q.value);
  }
  
  @Override
  public int hashCode() {
    return name.hashCode();
  }
  
  @Override
  public String toString() {
    return value.toString();
  }
}
