/*
 * Prefixes the message with a one-based character position: index 0 reads character 1.
 */
package app.profile.parser;

public final class PositionParseException extends ParseException2 {


  public PositionParseException(int i, String message) {
    super("character " + (i + 1) + ": " + message);
  }
}
