/*
 * Stands in for the device's OpenGL ES driver, which is not here: there is no GPU. Every call does
 * nothing and returns zero, except that glGenTextures hands out fresh names. Tests call the
 * renderer with it as GLSurfaceView's thread would call it with the GPU's GL.
 */
package device;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class StandInGL {

    private StandInGL() {
    }

    /** A GL10 that is also a GL11 and a GL11Ext. */
    public static GL10 create() {
        AtomicInteger lastName = new AtomicInteger();
        return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            names[(Integer) args[2] + i] = lastName.incrementAndGet();
                        }
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == boolean.class ? false : null;
                });
    }
}
