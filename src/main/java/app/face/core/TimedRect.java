package app.face.core;

/**
 * Immutable rectangle edges paired with the time they were recorded.
 */
public final class TimedRect {
    public final float left, top, right, bottom;
    public final long timestamp;

    public TimedRect(float left, float top, float right, float bottom, long timestamp) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.timestamp = timestamp;
    }
}
