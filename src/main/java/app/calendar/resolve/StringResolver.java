/*
 * Contract for mapping an id string to a text label.
 */
package app.calendar.resolve;

public interface StringResolver {
	String resolve(String id);
}
