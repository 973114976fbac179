/* Stand-in for the platform: values kept for the current thread's request. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return values.get().get(key);
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    /** Called by the host between requests. */
    public static void clear() {
        values.get().clear();
    }
}
