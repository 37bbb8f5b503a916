/*
 * Builds a typed, read-only view of a Properties set. read takes an interface, works out a key
 * prefix, converts each of the interface's public methods' values to that method's return type,
 * and returns a dynamic proxy whose calls look those values up. The BbxProperties instance holds
 * the converted values and is reached only through the proxy's handler. Because all values are
 * read before the proxy exists, a missing required key or a failed conversion throws from read,
 * not from later calls.
 */
package net.sf.solvalio.util.props;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.solvalio.util.BbxStringUtils;

public class BbxProperties {
    /**
     * Keyed by method name, not by property key; a null entry stands for an empty value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Method[] methods;
    private final String prefix;

    private BbxProperties(Method[] methods, String prefix) {
        this.prefix = prefix;
        this.methods = methods;
    }

    private void readValues(Properties properties) {
        for (Method method : methods) {
            BbxProperty annotation = method.getAnnotation(BbxProperty.class);
            // With prefix "app." and no annotation name, method port reads key "app.port".
            final String localName = annotation.name().equals("") ? method.getName() : annotation.name();
            final String key = prefix + localName;
            final String value;
            // A required key must be present, but a present empty value still passes and becomes
            // null.
            if (annotation.required()) {
                if (!properties.containsKey(key)) {
                    System.out.println("properties.keySet() = " + properties.keySet());
                    throw new IllegalArgumentException("Required property not set: " + key);
                }
                value = properties.getProperty(key);
            } else {
                // defaultValue itself defaults to empty, so an absent optional key ends up null.
                value = properties.getProperty(key, annotation.defaultValue());
            }
            // Empty strings are stored as null and never reach conversion.
            Object result = value.equals("")? null : convertToResultType(value, method);
            values.put(method.getName(), result);
        }
    }

    private Object get(String name) {
        // containsKey, not a null check, tells an unknown name apart from a stored null value.
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("Method does not denote a property: " + name);
        }
        return values.get(name);
    }

    public static <T extends BbxPropertyConfig> T read(Class<T> clazz, File propertyFile) throws IOException {
        // The stream is closed in finally even when loading or conversion throws.
        InputStream is = new FileInputStream(propertyFile.getAbsoluteFile());
        try {
            Properties properties = new Properties();
            properties.load(is);
            return read(clazz, properties);
        } finally {
            is.close();
        }
    }

    public static <T extends BbxPropertyConfig> T read(final Class<T> clazz, final Properties properties) {
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("not an interface: " + clazz);
        }
        final BbxProperty annotation = clazz.getAnnotation(BbxProperty.class);
        // An annotation name is used verbatim, so it needs its own trailing dot to separate it
        // from the local name.
        final String prefix = annotation == null? clazz.getPackage().getName() + "." : annotation.name();
        final BbxProperties bbxProperties = new BbxProperties(clazz.getMethods(), prefix);

        final InvocationHandler invocationHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                final Class<?> declaringClass = method.getDeclaringClass();
                if (declaringClass.equals(Object.class)) {
                    // Object methods go to the handler itself; invoking them on the proxy would recurse endlessly
                    return method.invoke(this, args);
                } else if (declaringClass.equals(clazz)) {
                    // Lookup is by method name alone, so overloaded methods would share one value.
                    return bbxProperties.get(method.getName());
                } else {
                    // Methods inherited from a super-interface are refused here.
                    throw new IllegalStateException("cannot call method of other ancestors: " + method);
                }
            }
        };
        // Runs before the proxy is built, so conversion errors surface from read.
        bbxProperties.readValues(properties);
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, invocationHandler);
    }

    /**
     * String is returned as is, Class is loaded by name, and File gets its path from
     * BbxStringUtils.expandSysProps. Any other type is built through reflection.
     */
    private Object convertToResultType(String stringValue, Method method) {
        final Class<?> returnType = method.getReturnType();
        if (returnType.equals(String.class)) {
            return stringValue;
        }
        if (returnType.equals(Class.class)) {
            try {
                return Class.forName(stringValue);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (returnType.equals(File.class)) {
            return new File(BbxStringUtils.expandSysProps(stringValue));
        }
        // A primitive return type is read through its wrapper class, such as Integer for int.
        final Class<?> converterType = MethodType.methodType(returnType).wrap().returnType();
        // Tried in order: a public String constructor, then a static valueOf(String) returning
        // exactly that type.
        try {
            try {
                final Constructor<?> constructor = converterType.getConstructor(String.class);
                return constructor.newInstance(stringValue);
            } catch (NoSuchMethodException e) {
                // no worry. consider static valueOf() below.
                final Method valueOfMethod = converterType.getMethod("valueOf", String.class);
                // If valueOf is not static or returns another type, control falls through to the
                // unsupported-type exception below.
                if (Modifier.isStatic(valueOfMethod.getModifiers()) && converterType.equals(valueOfMethod.getReturnType())) {
                    return valueOfMethod.invoke(null, stringValue);
                }
            }

        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            // Unwraps errors thrown by the constructor or valueOf. For example, new Integer("abc")
            // throws NumberFormatException, a subclass of IllegalArgumentException, which is
            // rethrown unchanged.
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException)
                throw (IllegalArgumentException) cause;
            else {
                throw new IllegalArgumentException(cause);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when valueOf exists but fails the static or return-type check.
        throw new IllegalStateException(String.format("unsupported return type '%s' on name method '%s'", returnType, method.getName()));
    }
}
