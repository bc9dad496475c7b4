// Stand-in for the host platform's query filter: field, operator and value, joined with and/or, tested against
// an object through the same path reader as DynamicObject. A path through entry or multi-select rows matches
// when any row matches. Blank text and null count as equal, so "!= ' '" keeps the rows that hold a value.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates the filter in memory: its own condition first, then each and-filter in turn, then each
 * or-filter, so a.and(b).or(c) gives (a and b) or c in whichever order the calls were made. The
 * operator text is trimmed and lower-cased. Any operator besides =, !=, <>, in, not in, >, >=, <
 * and <= throws. A referenced object is compared by its primary key, and numbers by value, so 1
 * equals 1.00.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public boolean test(DynamicObject obj) {
        boolean pass = matches(obj);
        for (QFilter filter : ands) {
            pass = pass && filter.test(obj);
        }
        for (QFilter filter : ors) {
            pass = pass || filter.test(obj);
        }
        return pass;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> same(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case ">":
                return found.stream().anyMatch(v -> v != null && compare(v, value) > 0);
            case ">=":
                return found.stream().anyMatch(v -> v != null && compare(v, value) >= 0);
            case "<":
                return found.stream().anyMatch(v -> v != null && compare(v, value) < 0);
            case "<=":
                return found.stream().anyMatch(v -> v != null && compare(v, value) <= 0);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /** The values at the path; a collection on the way gives one value per row. */
    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(row -> collect(row, path, found));
        } else if (path == null || !(current instanceof DynamicObject)) {
            found.add(path == null ? current : null);
        } else {
            DynamicObject obj = (DynamicObject) current;
            Object direct = obj.get(path);
            int dot = path.indexOf('.');
            if (direct != null || dot < 0) {
                collect(direct, null, found);
            } else {
                collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), found);
            }
        }
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        boolean blankA = a == null || a.toString().trim().isEmpty();
        boolean blankB = b == null || b.toString().trim().isEmpty();
        if (blankA || blankB) {
            return blankA && blankB;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }
}
