// Stand-in for the platform: a filter on property paths (=, !=, <>, in), combined with and / or; evaluated on loaded objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property.trim().toLowerCase();
        this.op = compareOp.trim().toLowerCase();
        this.value = value;
        // Only =, !=, <> and in are accepted here, and any other operator such as > or like
        // throws, while the platform's QFilter supports them.
        if (!Arrays.asList("=", "!=", "<>", "in").contains(op)) {
            throw new UnsupportedOperationException("QFilter operator " + compareOp);
        }
    }

    public QFilter and(String property, String compareOp, Object value) {
        nested.add(new Object[]{"and", new QFilter(property, compareOp, value)});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes: own condition, then each and/or in the order given. */
    public boolean test(DynamicObject obj) {
        boolean r = matches(obj);
        for (Object[] n : nested) {
            r = n[0].equals("and") ? r && ((QFilter) n[1]).test(obj) : r || ((QFilter) n[1]).test(obj);
        }
        return r;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        Set<Object> wanted = new HashSet<>();
        if (op.equals("in")) {
            Collection<?> c = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            c.forEach(v -> wanted.add(norm(v)));
        }
        for (Object v : found) {
            Object n = norm(v);
            boolean ok = op.equals("=") ? n != null && n.equals(norm(value)) : op.equals("in") ? wanted.contains(n) : n != null && !n.equals(norm(value));
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /** Values at the path; an entry collection on the way gives one value per row. */
    private static void collect(Object cur, String[] path, int i, List<Object> out) {
        if (i == path.length || cur == null) {
            out.add(i == path.length ? cur : null);
        } else if (cur instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) cur).forEach(row -> collect(row, path, i, out));
        } else {
            DynamicObject d = (DynamicObject) cur;
            Object next = i + 1 < path.length && d.getDataEntityType().props.containsKey(path[i]) ? d.getDynamicObject(path[i]) : d.get(path[i]);
            collect(next, path, i + 1, out);
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString().trim();
    }
}
