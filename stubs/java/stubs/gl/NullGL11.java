// Stand-in for the phone's GPU: the OpenGL ES 1.1 driver (with the framebuffer-object extension) that
// GLSurfaceView hands to its renderer. It draws nothing. Names from glGen* are fresh, binding a name
// makes it exist and deleting it removes it (as glIs* report), a framebuffer is always complete and
// there is never an error, so the app's GL code runs as on a device.
package stubs.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Answers every GL11 and framebuffer-extension call through a dynamic proxy and draws nothing,
 * unlike a real driver. glGetError always gives GL_NO_ERROR, and glCheckFramebufferStatusOES
 * always reports complete whatever is attached. Other calls that return a value give false, 0, 0f
 * or null, and query calls leave their output arrays untouched.
 */
public class NullGL11 implements InvocationHandler {
    private int mNextName = 1;
    private final Map<String, Set<Integer>> mNames = new HashMap<String, Set<Integer>>();

    public static GL11 create() {
        return (GL11) Proxy.newProxyInstance(NullGL11.class.getClassLoader(),
                new Class<?>[] {GL11.class, GL11ExtensionPack.class}, new NullGL11());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            return "NullGL11@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        if (name.equals("glGetError")) return GL10.GL_NO_ERROR;
        if (name.equals("glCheckFramebufferStatusOES")) {
            return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
        }
        String kind = kindOf(name);
        if (kind != null) {
            if (name.startsWith("glGen")) {
                generate(args);
            } else if (name.startsWith("glBind")) {
                int id = (Integer) args[args.length - 1];
                if (id != 0) names(kind).add(id);
            } else if (name.startsWith("glDelete")) {
                delete(names(kind), args);
            } else if (name.startsWith("glIs")) {
                return names(kind).contains((Integer) args[0]);
            }
        }
        return defaultValue(method.getReturnType());
    }

    private static String kindOf(String name) {
        for (String prefix : new String[] {"glGen", "glBind", "glDelete", "glIs"}) {
            if (!name.startsWith(prefix)) continue;
            String kind = name.substring(prefix.length());
            if (kind.endsWith("OES")) kind = kind.substring(0, kind.length() - 3);
            if (kind.endsWith("s")) kind = kind.substring(0, kind.length() - 1);
            if (kind.equals("Texture") || kind.equals("Buffer") || kind.equals("Framebuffer")
                    || kind.equals("Renderbuffer")) {
                return kind;
            }
        }
        return null;
    }

    private Set<Integer> names(String kind) {
        Set<Integer> set = mNames.get(kind);
        if (set == null) {
            set = new HashSet<Integer>();
            mNames.put(kind, set);
        }
        return set;
    }

    // glGen*(n, int[] names, offset) or glGen*(n, IntBuffer names)
    private void generate(Object[] args) {
        int n = (Integer) args[0];
        for (int i = 0; i < n; i++) {
            if (args[1] instanceof IntBuffer) {
                IntBuffer buffer = (IntBuffer) args[1];
                buffer.put(buffer.position() + i, mNextName++);
            } else {
                ((int[]) args[1])[(Integer) args[2] + i] = mNextName++;
            }
        }
    }

    // glDelete*(n, int[] names, offset) or glDelete*(n, IntBuffer names)
    private static void delete(Set<Integer> set, Object[] args) {
        int n = (Integer) args[0];
        for (int i = 0; i < n; i++) {
            if (args[1] instanceof IntBuffer) {
                IntBuffer buffer = (IntBuffer) args[1];
                set.remove(buffer.get(buffer.position() + i));
            } else {
                set.remove(((int[]) args[1])[(Integer) args[2] + i]);
            }
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
