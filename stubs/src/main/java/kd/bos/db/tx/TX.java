// Stand-in for the platform: transactions; one connection bound to the thread, nested handles join it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import kd.bos.db.DB;

public class TX {
    static final class State {
        Connection conn;
        int depth;
        boolean rollback;
    }

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        State s = CURRENT.get();
        if (s == null) {
            s = new State();
            s.conn = DB.connect();
            try {
                s.conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            CURRENT.set(s);
        }
        s.depth++;
        return new TXHandle(s);
    }

    /** The connection of the thread's transaction, or null outside one. */
    public static Connection current() {
        State s = CURRENT.get();
        return s == null ? null : s.conn;
    }

    static void leave(State s) {
        if (--s.depth > 0) {
            return;
        }
        CURRENT.remove();
        try (Connection c = s.conn) {
            if (s.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
