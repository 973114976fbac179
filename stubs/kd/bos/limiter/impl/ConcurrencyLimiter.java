/*
 * Stand-in for the platform: an in-process concurrency limiter. A blank scene code or an unknown
 * scene means no limit; else at most the scene's concurrency at once per scene and entity.
 */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

public class ConcurrencyLimiter implements AutoCloseable {

    private static final Map<String, Integer> running = new ConcurrentHashMap<>();

    private final String slotKey;

    private final String concurrentID = UUID.randomUUID().toString();

    private ConcurrencyLimiter(String slotKey) {
        this.slotKey = slotKey;
    }

    public static ConcurrencyLimiter acquire(String sceneCode, String entityId) {
        ConcurrentScene scene = sceneCode == null || sceneCode.isBlank() ? null : ConcurrentSceneManager.getScene(sceneCode);
        if (scene == null) {
            return new ConcurrencyLimiter(null);
        }
        String slotKey = sceneCode + "." + entityId;
        synchronized (running) {
            int count = running.getOrDefault(slotKey, 0);
            if (count >= scene.getConcurrency()) {
                throw new AcquireFailedException("concurrency limit reached: " + slotKey);
            }
            running.put(slotKey, count + 1);
        }
        return new ConcurrencyLimiter(slotKey);
    }

    public boolean getNoLimit() {
        return slotKey == null;
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    @Override
    public void close() {
        if (slotKey != null) {
            synchronized (running) {
                running.merge(slotKey, -1, Integer::sum);
            }
        }
    }
}
