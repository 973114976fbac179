/* Stand-in for the platform: the high-availability policy of a distributed cache (no effect here). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean ha, boolean readFromMaster) {
    }
}
