/*
 * Names the two target platforms, Android and iOS.
 */
package app.profile.model;

public enum Platform {
    ANDROID, IOS
}
