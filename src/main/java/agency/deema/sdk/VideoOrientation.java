/*
 * Chosen per load; DeemaActivity requests portrait or landscape for the matching values and leaves
 * DEFAULT alone.
 */
package agency.deema.sdk;

/**
 * Orientation of the ad screen; DEFAULT leaves it as it is.
 */
public enum VideoOrientation {
    DEFAULT, PORTRAIT, LANDSCAPE
}
