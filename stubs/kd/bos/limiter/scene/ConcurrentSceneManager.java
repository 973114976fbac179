/* Stand-in for the platform: the concurrency scenes that the host registers. */
package kd.bos.limiter.scene;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSceneManager {

    private static final Map<String, ConcurrentScene> scenes = new ConcurrentHashMap<>();

    public static void register(ConcurrentScene scene) {
        scenes.put(scene.getCode(), scene);
    }

    public static ConcurrentScene getScene(String code) {
        return scenes.get(code);
    }
}
