package app.face.core;

/**
 * A pbuffer surface on its own new EglCore.
 */
public class CacheDatabase extends EglPbufferSurface {
    public CacheDatabase() {
        super(new EglCore());
    }
}
