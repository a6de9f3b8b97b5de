/*
 * Stand-in for the TV's graphics driver (not a real GPU). Robolectric has no EGL, and it loads
 * javax.* from the class path as it is, so this class comes before android-all's on the test class
 * path: the app's GPU query at login gets an EGL10 that knows no display and initializes nothing,
 * and the renderer then reads as unknown. Used by the tests and by TvRemote.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : null);
    }

    public abstract GL getGL();
}
