/* Stand-in for the platform: the id service, unique ids within this JVM's run. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService instance = new IDService();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() * 1000);

    public static IDService get() {
        return instance;
    }

    public long genLongId(String accountId, String tableName) {
        return last.incrementAndGet();
    }
}
