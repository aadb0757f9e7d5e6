/*
 * Datapoint served by a script. It holds the script text, the kind of value it carries, and
 * readable and writable flags that are set once and answer the Datapoint queries directly.
 */
package app.profile.model;

import knx.protocol.CodedValue;

public class JavascriptAddress extends Datapoint {

  private String script;
  private ValueType valueType;
  private boolean readable;
  private boolean writable;

  public JavascriptAddress(String uid, JavascriptDriverAddress connection, String address, String script, ValueType valueType, boolean readable,
      boolean writable) {
    super(uid, connection, address);
    this.script = script;
    this.valueType = valueType;
    this.readable = readable;
    this.writable = writable;
  }

  @Override
  public boolean isReadable() {
    return readable;
  }

  @Override
  public boolean isWritable() {
    return writable;
  }

  @Override
  public ValueType getValueType() {
    return valueType;
  }

  public String getScript() {
    return script;
  }

  @Override
  public String toString() {
    // The access flags print as r, w, rw or nothing; for example, a readable-only STRING address
    // ends in ", STRING, r".
    String r = readable ? "r" : "";
    String w = writable ? "w" : "";
    return "Javascript Address \"" + script + "\": " + valueType + ", " + r + w;
  }

  /**
   * Kinds of value a script datapoint can carry. As a CodedValue, each constant can be passed
   * wherever that protocol interface is expected.
   */
  public enum ValueType implements CodedValue {
    STRING, UNSIGNED_INTEGER, SIGNED_INTEGER, FLOAT, BOOLEAN, VOID
  }

  public void setIntValue(int intVal) {}

  public void setStringValue(String stringVal) {}

  public void setDoubleValue(double doubleVal) {}

  public void setDoubleLevel(double doubleVal) {}
}
