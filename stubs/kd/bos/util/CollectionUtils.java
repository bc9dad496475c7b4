// Stand-in for the host platform's null-safe collection helpers.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return !isNotEmpty(c);
    }
}
