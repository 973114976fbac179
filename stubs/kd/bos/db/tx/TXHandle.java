/* Stand-in for the platform: a transaction scope (nothing to end here). */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
