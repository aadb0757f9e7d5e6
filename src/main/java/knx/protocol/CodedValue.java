package knx.protocol;

/**
 * A value type that travels as a numeric code.
 */
public interface CodedValue {
    int getCode();
}
