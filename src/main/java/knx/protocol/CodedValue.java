package knx.protocol;

/**
 * The type of the values a datapoint carries.
 */
public interface CodedValue {
}
