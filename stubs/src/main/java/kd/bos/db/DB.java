// Stand-in for the platform: raw SQL on the one H2 database (setting db.url); joins the thread's transaction.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    private static volatile boolean ready;

    /** Work done on a connection. */
    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** A new connection; on first use creates the tables of license-schema.sql and host-schema.sql. */
    public static Connection connect() {
        try {
            Connection c = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
            if (!ready) {
                init(c);
            }
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void init(Connection c) throws Exception {
        if (ready) {
            return;
        }
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 1000000000");
            for (String name : new String[]{"license-schema.sql", "host-schema.sql"}) {
                Enumeration<URL> urls = DB.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    String text;
                    try (InputStream in = urls.nextElement().openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
        ready = true;
    }

    /** Runs the work on the thread's transaction connection, or on a connection of its own. */
    public static <T> T with(Work<T> work) {
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = connect()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The route argument is ignored and every query runs on the same database; on the platform,
     * the route selects which database the SQL runs on.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return rows;
        }));
    }

    /**
     * As with query, the route is ignored here and the statement always runs on the same database,
     * unlike the platform, where the route picks the target database.
     */
    public static int execute(DBRoute route, SqlBuilder sb) {
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(sb.sql.toString())) {
                for (int i = 0; i < sb.params.size(); i++) {
                    ps.setObject(i + 1, sb.params.get(i));
                }
                return ps.executeUpdate();
            }
        });
    }

    public static long genLongId(String table) {
        return genGlobalLongId();
    }

    public static long genGlobalLongId() {
        return query(DBRoute.base, "SELECT NEXT VALUE FOR kd_id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }
}
