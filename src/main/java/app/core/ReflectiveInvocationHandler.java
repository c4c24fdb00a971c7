/*
 * Proxy handler that forwards each call to one fixed target object. It looks the method up again
 * by declaring-class name, method name and parameter types through the target's class loader. This
 * lets a proxy built against an interface from one class loader drive an object whose classes came
 * from another. An exception thrown by the target is rethrown unwrapped; lookup failures become a
 * RuntimeException that names the method.
 */
package app.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvocationHandler implements InvocationHandler {

    public final Object target;

    public ReflectiveInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object obj = this.target;

        // Look the method up again through the target's own class loader and call it on the target
        try {
            ClassLoader loader = obj.getClass().getClassLoader();
            Class<?> openClass = Class.forName(method.getDeclaringClass().getName(), true, loader);
            Class<?>[] paramTypes = method.getParameterTypes();
            Method targetMethod = openClass.getDeclaredMethod(method.getName(), paramTypes);

            return targetMethod.invoke(obj, args);

        } catch (InvocationTargetException e) {
            throw e.getTargetException();

        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
