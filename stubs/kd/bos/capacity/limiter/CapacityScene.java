/* Stand-in for the platform: a capacity limiting scene. */
package kd.bos.capacity.limiter;

public class CapacityScene {

    private final String name;

    private final int limit;

    private boolean throwExceptionWhenOverLimit = true;

    public CapacityScene(String code, String name, int limit, boolean enable, boolean log, boolean alarm) {
        this.name = name;
        this.limit = limit;
    }

    public String getName() {
        return name;
    }

    public int getLimit() {
        return limit;
    }

    public void setMessageAppend(boolean messageAppend) {
    }

    public boolean isThrowExceptionWhenOverLimit() {
        return throwExceptionWhenOverLimit;
    }

    public void setThrowExceptionWhenOverLimit(boolean throwExceptionWhenOverLimit) {
        this.throwExceptionWhenOverLimit = throwExceptionWhenOverLimit;
    }
}
