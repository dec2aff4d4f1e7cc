// Stand-in for the platform: the ORM engine over the stand-in database, driven by the entity metadata.
// Loads read every column, entry row and localized text of an entity; filters are evaluated on the loaded objects.
package kd.bos.dataentity.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private OrmStore() {
    }

    /** The entity's objects that pass all filters (null or empty: all), in id order. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return DB.with(c -> loadAll(c, t, new HashMap<>()).values().stream()
                .filter(o -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(o)))
                .toArray(DynamicObject[]::new));
    }

    static DynamicObject loadById(String entity, Object id) {
        DynamicObject[] r = load(entity, new QFilter("id", "=", id).toArray());
        return r.length == 0 ? null : r[0];
    }

    /** Flat rows, one per object, named as the fields are given; a reference gives its id. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (String f : fields.split(",")) {
            names.add(f.trim().toLowerCase());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        names.forEach(n -> rowType.props.put(n, new Prop(n, null, "plain", null)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject o : load(entity, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String n : names) {
                Object v = o.get(n);
                row.values.put(n, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
            }
            result.add(row);
        }
        return result;
    }

    /** Inserts or updates each object (by id; a new id when it has none) with its entries and localized texts. */
    public static void save(DynamicObject[] objects) {
        inTx(c -> {
            for (DynamicObject o : objects) {
                write(c, o, null);
            }
            return null;
        });
    }

    /** Runs the work in the thread's transaction (one of its own when none), rolled back whole on failure. */
    private static void inTx(DB.Work<Object> work) {
        try (TXHandle h = TX.required()) {
            try {
                DB.with(work);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /** Deletes the entity's objects that pass the filters (null or empty: all rows), entries and localized texts included. */
    public static void delete(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = new ArrayList<>();
        if (filters != null && filters.length > 0) {
            for (DynamicObject o : load(entity, filters)) {
                ids.add(o.getPkValue());
            }
        }
        inTx(c -> {
            if (filters == null || filters.length == 0) {
                for (DynamicObjectType e : t.entries.values()) {
                    deleteRows(c, e, "");
                }
                deleteRows(c, t, "");
            } else {
                for (Object id : ids) {
                    for (DynamicObjectType e : t.entries.values()) {
                        deleteRows(c, e, " WHERE fid = ?", id);
                    }
                    deleteRows(c, t, " WHERE fid = ?", id);
                }
            }
            return null;
        });
    }

    private static void deleteRows(Connection c, DynamicObjectType t, String where, Object... params) throws Exception {
        if (hasLoc(t)) {
            update(c, "DELETE FROM " + t.table + "_l WHERE fid IN (SELECT " + t.pkColumn() + " FROM " + t.table + where + ")", params);
        }
        update(c, "DELETE FROM " + t.table + where, params);
    }

    private static boolean hasLoc(DynamicObjectType t) {
        return t.props.values().stream().anyMatch(p -> p.kind.equals("loc"));
    }

    private static void update(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** All objects of the entity by id text, cached per load so references share objects and cycles end. */
    private static Map<String, DynamicObject> loadAll(Connection c, DynamicObjectType t, Map<String, Map<String, DynamicObject>> cache) throws Exception {
        Map<String, DynamicObject> objs = cache.get(t.getName());
        if (objs != null) {
            return objs;
        }
        objs = new LinkedHashMap<>();
        cache.put(t.getName(), objs);
        readRows(c, t, objs);
        for (DynamicObjectType et : t.entries.values()) {
            Map<String, DynamicObject> rows = new LinkedHashMap<>();
            readRows(c, et, rows);
            for (DynamicObject row : rows.values()) {
                DynamicObject owner = objs.get(String.valueOf(row.values.remove("$parent")));
                if (owner != null) {
                    owner.getDynamicObjectCollection(et.getName()).add(row);
                }
                resolveRefs(c, et, row, cache);
            }
            objs.values().forEach(o -> o.getDynamicObjectCollection(et.getName()));
        }
        for (DynamicObject o : objs.values()) {
            resolveRefs(c, t, o, cache);
        }
        return objs;
    }

    private static void readRows(Connection c, DynamicObjectType t, Map<String, DynamicObject> objs) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.table + " ORDER BY " + t.pkColumn())) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                o.values.put("id", rs.getObject(t.pkColumn()));
                if (t.parent != null) {
                    o.values.put("$parent", rs.getObject("fid"));
                }
                for (Prop p : t.props.values()) {
                    o.values.put(p.name, p.kind.equals("loc") ? new LocaleString() : rs.getObject(p.column));
                }
                objs.put(String.valueOf(o.getPkValue()), o);
            }
        }
        if (hasLoc(t)) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.table + "_l")) {
                while (rs.next()) {
                    DynamicObject o = objs.get(String.valueOf(rs.getObject("fid")));
                    for (Prop p : t.props.values()) {
                        if (o != null && p.kind.equals("loc")) {
                            ((LocaleString) o.values.get(p.name)).put(rs.getString("flocaleid").trim(), rs.getString(p.column));
                        }
                    }
                }
            }
        }
    }

    private static void resolveRefs(Connection c, DynamicObjectType t, DynamicObject o, Map<String, Map<String, DynamicObject>> cache) throws Exception {
        for (Prop p : t.props.values()) {
            Object id = o.values.get(p.name);
            if (p.ref != null && id != null && !(id instanceof DynamicObject)) {
                MainEntityType rt = EntityMetadataCache.getDataEntityType(p.ref);
                DynamicObject target = loadAll(c, rt, cache).get(String.valueOf(id));
                if (target != null) {
                    o.values.put(p.name, target);
                }
            }
        }
    }

    private static void write(Connection c, DynamicObject o, Object parentId) throws Exception {
        DynamicObjectType t = o.getDataEntityType();
        if (o.getPkValue() == null) {
            o.values.put("id", DB.genLongId(t.table));
        }
        Object id = o.getPkValue();
        List<String> cols = new ArrayList<>(List.of(t.pkColumn()));
        List<Object> vals = new ArrayList<>(List.of(id));
        if (parentId != null) {
            cols.add("fid");
            vals.add(parentId);
        }
        Map<String, Map<String, String>> locs = new HashMap<>();
        for (Prop p : t.props.values()) {
            if (!o.values.containsKey(p.name)) {
                continue;
            }
            Object v = o.values.get(p.name);
            if (p.kind.equals("loc")) {
                LocaleString ls = o.getLocaleString(p.name);
                ls.forEach((locale, text) -> locs.computeIfAbsent(locale, k -> new HashMap<>()).put(p.column, text));
                continue;
            }
            cols.add(p.column);
            vals.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                    : v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        update(c, "MERGE INTO " + t.table + " (" + String.join(", ", cols) + ") KEY (" + t.pkColumn() + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        if (t.props.values().stream().anyMatch(p -> p.kind.equals("loc") && o.values.containsKey(p.name))) {
            update(c, "DELETE FROM " + t.table + "_l WHERE fid = ?", id);
            for (Map.Entry<String, Map<String, String>> e : locs.entrySet()) {
                List<String> lc = new ArrayList<>(List.of("fpkid", "fid", "flocaleid"));
                List<Object> lv = new ArrayList<>(List.of(UUID.randomUUID().toString(), id, e.getKey()));
                e.getValue().forEach((col, text) -> {
                    lc.add(col);
                    lv.add(text);
                });
                update(c, "INSERT INTO " + t.table + "_l (" + String.join(", ", lc) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(lc.size(), "?")) + ")", lv.toArray());
            }
        }
        for (DynamicObjectType et : t.entries.values()) {
            Object rows = o.values.get(et.getName().toLowerCase());
            if (rows instanceof DynamicObjectCollection) {
                deleteRows(c, et, " WHERE fid = ?", id);
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    write(c, row, id);
                }
            }
        }
    }
}
