/*
 * A loader built on an offscreen surface that runs load() as soon as it is constructed.
 */
package app.face.core;

public final class ConfigLoader extends BaseLoader {
    public ConfigLoader(OffscreenSurface pbuffer) {
        super(pbuffer);
        load();
    }
}
