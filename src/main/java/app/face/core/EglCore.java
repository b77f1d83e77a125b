/*
 * Opens the default EGL display and can bind an OpenGL ES 2 context to it on the calling thread.
 * The constructor gets and initializes the display, throwing if either step fails. BaseLoader.load
 * fills in config and surface. attach then creates the context and makes it current on whatever
 * surface is in the field at that moment. release unbinds and destroys it.
 */
package app.face.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The default EGL display and, once attached, an OpenGL ES 2 context current on this thread.
 */
public final class EglCore {
    public EGLDisplay display;
    public EGLConfig config;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;

    public EglCore() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("unable to get EGL14 display");
        int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1 of the same array; neither is
        // read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new RuntimeException("unable to initialize EGL14");
    }

    /**
     * Creates a context with the given config and makes it current on this core's surface.
     */
    public void attach(EGLConfig config) {
        // Client version 2 asks for an ES 2 context, matching the ES2 renderable bit BaseLoader
        // requests in its config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // The error is read right after the create call so it reflects that call; any code other
        // than success fails, even if a context object was returned.
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS || context == null || context == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext: EGL error: 0x" + Integer.toHexString(eglError));
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) throw new RuntimeException("eglMakeCurrent failed");
    }

    public void release() {
        if (context != EGL14.EGL_NO_CONTEXT) {
            // Unbinding first keeps the context from staying current on this thread while it is
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            // Resetting to EGL_NO_CONTEXT makes a second release do nothing.
            context = EGL14.EGL_NO_CONTEXT;
        }
    }
}
