/* Stand-in for the platform: a limiter had no free slot. */
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {

    public AcquireFailedException(String message) {
        super(message);
    }
}
