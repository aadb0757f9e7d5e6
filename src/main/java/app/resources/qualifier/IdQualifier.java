/*
 * Wraps any string, uncached, as an ID qualifier named by that same string.
 */
package app.resources.qualifier;

public class IdQualifier extends Qualifier<String> {
  private IdQualifier(String value) {
    super(QualifierType.ID, value, value);
  }
  
  public static IdQualifier forId(String id) {
    return new IdQualifier(id);
  }
}
