/*
 * Empty abstract class with no fields or methods of its own.
 */
package app.face.core;

public abstract class AbstractFaceOptions
{
}
