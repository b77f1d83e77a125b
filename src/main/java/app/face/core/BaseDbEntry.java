/*
 * An empty abstract base class with no fields or methods.
 */
package app.face.core;

public abstract class BaseDbEntry {
}
