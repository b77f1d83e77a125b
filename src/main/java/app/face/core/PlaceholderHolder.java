/*
 * An empty final class with no fields, methods or behavior.
 */
package app.face.core;

public final class PlaceholderHolder {
}
