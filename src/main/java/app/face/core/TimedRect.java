package app.face.core;

/**
 * Immutable rectangle centre and size paired with the time they were recorded.
 */
public final class TimedRect {
    public final float centerX, centerY, width, height;
    public final long timestamp;

    public TimedRect(float centerX, float centerY, float width, float height, long timestamp) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
