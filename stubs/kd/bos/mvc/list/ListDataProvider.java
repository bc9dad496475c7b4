// Stand-in for the host platform's list data provider: reads the list's rows from the store with the list's
// filters and order. A plug-in may hand in a subclass that works on what getData returns.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** The host sets the list's query before it asks for rows. */
    public void setQuery(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.query(entity, filters.toArray(new QFilter[0]));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), (int) Math.min(rows.size(), (long) start + limit)));
        return page;
    }

    /** "field1 asc,field2 desc": values compared as they are stored, an empty value first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        return order;
    }
}
