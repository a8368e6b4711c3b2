/*
 * Declares an empty final class with no fields or methods.
 */
package app.backup;

public final class Marker {
}
