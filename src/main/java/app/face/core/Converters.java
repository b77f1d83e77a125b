package app.face.core;

/**
 * Type converters named by DatabaseManger; the hand-written DAO code converts the embedding blob
 * itself, so none are declared.
 */
public final class Converters {
}
