/* Stand-in for the platform: transaction scopes; statements here run outside any transaction. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
