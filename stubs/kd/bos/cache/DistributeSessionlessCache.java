/* Stand-in for the platform: a distributed cache region, kept in this JVM; each key holds a hash of fields. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

    public String get(String key, String field) {
        return getAll(key).get(field);
    }

    public Map<String, String> getAll(String key) {
        return new HashMap<>(data.getOrDefault(key, Map.of()));
    }

    public void put(String key, Map<String, String> values) {
        data.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(values);
    }
}
