/*
 * Looks up and invokes declared methods reflectively, turning the checked reflection exceptions
 * into unchecked ones so callers need no throws clause.
 */
package kd.bos.mc.common.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectHelper {
    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            // Lets private and protected methods be invoked later; only methods declared on the
            // class itself are found, not inherited ones.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object invoke(Object obj, Method method, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // A runtime exception thrown by the method is rethrown unwrapped, as if it had been
            // called directly; a checked one is wrapped in IllegalStateException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
