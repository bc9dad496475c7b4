// Stand-in for the host platform's transactions over the store (see TXHandle).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
