package app.face.core;

/**
 * A pbuffer surface on its own new EglCore.
 */
public class OffscreenSurface extends EglPbufferSurface {
    public OffscreenSurface() {
        super(new EglCore());
    }
}
