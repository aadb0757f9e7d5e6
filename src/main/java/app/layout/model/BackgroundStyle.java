/*
 * Background drawing choice for a grid layout; grids start at NONE.
 */
package app.layout.model;

public enum BackgroundStyle {
    NONE,
    MEDIA_CONTROL_FRAME
}
