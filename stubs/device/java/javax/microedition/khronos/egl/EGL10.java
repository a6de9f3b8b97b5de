/*
 * Stand-in for the TV's graphics driver (not a real GPU), with EGLContext beside it: the members
 * of EGL10 that the app calls, with no display behind them.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglTerminate(EGLDisplay display);
}
