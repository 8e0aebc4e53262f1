/*
 * Stand-in for the platform's registration of queues, serverless jobs and outside services: reads
 * registry.properties from the class path at first use and creates each registered class once.
 */
package kd.bos.registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class Registry {

    private static final Properties ENTRIES = load();

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("registry.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("", "registry.properties: " + e.getMessage()));
        }
        return properties;
    }

    /** The one instance of the class registered under key (for example "mq.QUEUE"). */
    public static Object instance(String key) {
        String className = ENTRIES.getProperty(key);
        if (className == null) {
            throw new KDException("nothing registered for " + key + " in registry.properties");
        }
        return INSTANCES.computeIfAbsent(key, k -> newInstance(className.trim()));
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("", "cannot create " + className + ": " + e));
        }
    }
}
