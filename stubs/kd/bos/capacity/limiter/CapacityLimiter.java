/* Stand-in for the platform: the capacity limiter. */
package kd.bos.capacity.limiter;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CapacityLimiter {

    private static final Log log = LogFactory.getLog(CapacityLimiter.class);

    public static void limit(CapacityScene scene, int count, String message) {
        if (count <= scene.getLimit()) {
            return;
        }
        if (scene.isThrowExceptionWhenOverLimit()) {
            throw new KDBizException(message);
        }
        log.info("{} over limit {}: {}", scene.getName(), scene.getLimit(), count);
    }
}
