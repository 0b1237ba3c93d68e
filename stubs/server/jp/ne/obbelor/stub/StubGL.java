// Stand-in for the device's OpenGL ES (a device, not rebuilt here): a GL10 that hands out texture
// names from glGenTextures and accepts every other call without drawing.
package jp.ne.obbelor.stub;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class StubGL {
    public static GL10 create() {
        AtomicInteger next = new AtomicInteger();
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGenTextures")) {
                int[] names = (int[]) args[1];
                for (int i = 0; i < (int) args[0]; i++) {
                    names[(int) args[2] + i] = next.incrementAndGet();
                }
            }
            Class<?> type = method.getReturnType();
            if (type == int.class) {
                return 0;
            }
            return type == boolean.class ? false : null;
        });
    }
}
