// Stand-in for the host platform's cache high-availability policy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean syncWrite;

    public DistributeCacheHAPolicy(boolean failover, boolean syncWrite) {
        this.failover = failover;
        this.syncWrite = syncWrite;
    }
}
