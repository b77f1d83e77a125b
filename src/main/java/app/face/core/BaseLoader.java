package app.face.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;

/**
 * Picks an RGBA8888 pbuffer config for OpenGL ES 2 on the pbuffer's core and creates its 1x1
 * surface with it.
 */
public abstract class BaseLoader {
    public final OffscreenSurface pbuffer;
    public final EglCore core;
    public EGLConfig eglConfig;

    public BaseLoader(OffscreenSurface pbuffer) {
        this.pbuffer = pbuffer;
        this.core = pbuffer.core;
    }

    public final void load() {
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(core.display, attribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1 || configs[0] == null) {
            throw new RuntimeException("unable to find an RGBA8888 ES2 pbuffer EGLConfig");
        }
        eglConfig = configs[0];
        core.config = eglConfig;
        pbuffer.createSurface();
        core.surface = pbuffer.surface;
    }

    /**
     * Releases the context; the surface is released by its owner.
     */
    public final void release() {
        core.release();
    }
}
