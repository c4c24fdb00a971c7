/*
 * Finds Throwable's public addSuppressed method that takes exactly one Throwable, once at class
 * load. It is stored for closeFinally to call by reflection below API 19, and the field is null if
 * no such method exists.
 */
package app.core;

import java.lang.reflect.Method;

public abstract class SuppressedMethodHolder {
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Class firstParamType;
        Method[] methods = Throwable.class.getMethods();
        RuntimeSupport.checkNotNull(methods);
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                method = null;
                break;
            }
            // The break leaves method at the matching entry, so after the loop it holds either the
            // match or null.
            method = methods[i];
            if (RuntimeSupport.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                RuntimeSupport.checkNotNullWithSuffix("getParameterTypes(...)", parameterTypes);
                if (parameterTypes.length == 1) {
                    firstParamType = parameterTypes[0];
                } else {
                    firstParamType = null;
                }
                if (RuntimeSupport.areEqual(firstParamType, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        int length2 = methods.length;
        int i2 = 0;
        while (i2 < length2 && !RuntimeSupport.areEqual(methods[i2].getName(), "getSuppressed")) {
            i2++;
        }
    }
}
