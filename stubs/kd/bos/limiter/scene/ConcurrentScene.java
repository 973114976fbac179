/* Stand-in for the platform: a concurrency limiting scene. */
package kd.bos.limiter.scene;

public class ConcurrentScene {

    private final String code;

    private final int concurrency;

    private final int lockTimeout;

    private final boolean singleUserLimit1;

    /** lockTimeout is in seconds; singleUserLimit1: one export a user, a newer one takes over. */
    public ConcurrentScene(String code, int concurrency, int lockTimeout, boolean singleUserLimit1) {
        this.code = code;
        this.concurrency = concurrency;
        this.lockTimeout = lockTimeout;
        this.singleUserLimit1 = singleUserLimit1;
    }

    public String getCode() {
        return code;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public int getLockTimeout() {
        return lockTimeout;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }
}
