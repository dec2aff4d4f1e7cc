// Stand-in for the platform: the type of a data object (an entity, or an entry of one), built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    /** A property: plain column, reference (kind "ref", ref = entity) or localized text (kind "loc", column in table_l). */
    public static final class Prop {
        public final String name;
        public final String column;
        public final String kind;
        public final String ref;

        public Prop(String name, String column, String kind, String ref) {
            this.name = name;
            this.column = column;
            this.kind = kind;
            this.ref = ref;
        }
    }

    private final String name;
    /** Table; pk fid for an entity, fentryid (fid = the parent's id) for an entry. Null for query rows. */
    public final String table;
    /** Properties by lower-case name (the pk `id` is implicit). */
    public final Map<String, Prop> props = new LinkedHashMap<>();
    /** Entry types by lower-case name. */
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    /** The owning entity of an entry type, else null. */
    public DynamicObjectType parent;

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String pkColumn() {
        return parent == null ? "fid" : "fentryid";
    }
}
