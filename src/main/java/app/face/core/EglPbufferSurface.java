/*
 * Holds one 1x1 offscreen EGL pbuffer surface, built on the display and config of the given
 * EglCore. createSurface refuses while a surface exists, so it runs once between releases. release
 * destroys the surface and resets the field, which lets it be created again.
 */
package app.face.core;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public abstract class EglPbufferSurface {
    public final EglCore core;

    public EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglPbufferSurface(EglCore core){
        this.core = core;
    }

    public final void createSurface() {
        if (surface != EGL14.EGL_NO_SURFACE)
            throw new IllegalStateException("surface already created");

        // 1x1 offscreen pbuffer
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
        };
        EGLSurface newSurface = EGL14.eglCreatePbufferSurface(core.display, core.config, surfaceAttribs, 0);
        // The error is read right after the call, so a failure is reported with its EGL code
        // before the null check runs.
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS) throw new RuntimeException("eglCreatePbufferSurface: EGL error: 0x" + Integer.toHexString(eglError));
        if (newSurface == null) throw new RuntimeException("surface was null");
        surface = newSurface;
    }

    public final void release() {
        EGL14.eglDestroySurface(core.display, surface);
        surface = EGL14.EGL_NO_SURFACE;
    }
}
