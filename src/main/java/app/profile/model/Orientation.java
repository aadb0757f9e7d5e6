/*
 * Lists the two screen orientations, portrait and landscape.
 */
package app.profile.model;

public enum Orientation {
    PORTRAIT, LANDSCAPE
}
