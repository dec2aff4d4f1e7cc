// Stand-in for the platform: a data object; properties by name (case-insensitive), dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    /** Values by lower-case property name: plain values, references (DynamicObject or a raw id), LocaleString, entry collections. */
    final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value of a property, a dotted path through references, or `ref_id` (the referenced id). */
    public Object get(String prop) {
        String key = prop.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(key.substring(0, dot));
            return head == null ? null : head.get(key.substring(dot + 1));
        }
        if (type.entries.containsKey(key)) {
            return getDynamicObjectCollection(key);
        }
        if (key.endsWith("_id") && type.props.containsKey(key.substring(0, key.length() - 3))) {
            Object v = values.get(key.substring(0, key.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return null;
    }

    /** Sets a property; a String given to a localized property is the text of the current language. */
    public void set(String prop, Object value) {
        String key = prop.toLowerCase();
        DynamicObjectType.Prop p = type.props.get(key);
        if (p != null && p.kind.equals("loc") && !(value instanceof LocaleString)) {
            getLocaleString(key).put(RequestContext.get().getLang().name(), value == null ? null : value.toString());
        } else {
            values.put(key, value);
        }
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isBlank() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        return v instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) v) : (Date) v;
    }

    /** A referenced object; a reference holding only an id is loaded. */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        DynamicObjectType.Prop p = type.props.get(prop.toLowerCase());
        return p == null || p.ref == null ? null : OrmStore.loadById(p.ref, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        String key = prop.toLowerCase();
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection(type.entries.get(k)));
    }

    public LocaleString getLocaleString(String prop) {
        String key = prop.toLowerCase();
        Object v = values.get(key);
        if (!(v instanceof LocaleString)) {
            LocaleString ls = new LocaleString();
            if (v != null) {
                ls.put(RequestContext.get().getLang().name(), v.toString());
            }
            values.put(key, ls);
            return ls;
        }
        return (LocaleString) v;
    }
}
