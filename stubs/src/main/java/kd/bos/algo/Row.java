// Stand-in for the platform: one row of a DataSet, columns read by label case-insensitively.
package kd.bos.algo;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object v = values.get(name.toUpperCase());
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public String getString(String name) {
        Object v = values.get(name.toUpperCase());
        return v == null ? null : v.toString();
    }

    public Date getTimestamp(String name) {
        Object v = values.get(name.toUpperCase());
        return v instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) v) : (Date) v;
    }
}
