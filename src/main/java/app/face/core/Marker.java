/*
 * Declares an empty interface with no methods to implement.
 */
package app.face.core;

public abstract interface Marker {
}
