// Stand-in for the host platform's null-safe emptiness test: null, or empty text, array or collection.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof CharSequence && ((CharSequence) obj).length() == 0
                || obj.getClass().isArray() && Array.getLength(obj) == 0
                || obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }
}
