package app.model;

/**
 * Base of the items a Source resolves.
 */
public class Element {
}
