/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db;

import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The one database behind every route: an H2 database whose JDBC URL is the system property
 * {@code mc.db.url} (default: an in-memory database of this JVM). On first use it runs the
 * project's schema, {@code mc-schema.sql} from the class path. Keeps the transaction frames of
 * each thread for {@link kd.bos.db.tx.TX}.
 */
public final class DBStore {
    public static final String URL_PROPERTY = "mc.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1";
    private static volatile JdbcConnectionPool pool;
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private DBStore() {
    }

    /** One transaction scope; conn is null where no transaction is active (each call commits). */
    public static final class Frame {
        public final Connection conn;
        public boolean rollback;

        Frame(Connection conn) {
            this.conn = conn;
        }
    }

    private static JdbcConnectionPool pool() {
        if (pool == null) {
            synchronized (DBStore.class) {
                if (pool == null) {
                    JdbcConnectionPool p = JdbcConnectionPool.create(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
                    p.setMaxConnections(64);
                    try (Connection c = p.getConnection(); Statement st = c.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/mc-schema.sql'");
                    } catch (SQLException e) {
                        throw new IllegalStateException("cannot create the schema", e);
                    }
                    pool = p;
                }
            }
        }
        return pool;
    }

    /** A new connection of its own (autocommit). */
    public static Connection newConnection() {
        try {
            return pool().getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the current transaction, or null when none is active. */
    public static Connection txConnection() {
        Frame f = FRAMES.get().peek();
        return f == null ? null : f.conn;
    }

    /** A new transaction of its own (noTx: a scope where each statement commits at once). */
    public static Frame begin(boolean noTx) {
        Connection c = null;
        if (!noTx) {
            c = newConnection();
            try {
                c.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        Frame f = new Frame(c);
        FRAMES.get().push(f);
        return f;
    }

    public static void end(Frame f) {
        Deque<Frame> frames = FRAMES.get();
        frames.remove(f);
        if (f.conn == null) {
            return;
        }
        try {
            if (f.rollback) {
                f.conn.rollback();
            } else {
                f.conn.commit();
            }
            f.conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                f.conn.close();
            } catch (SQLException ignored) {
                // the pool takes it back either way
            }
        }
    }

    /** Work done on a connection: the transaction's, or a fresh autocommit one closed afterwards. */
    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Work all done or not at all: in the current transaction, or in one of its own. */
    public static <T> T atomic(Work<T> work) {
        if (txConnection() != null) {
            return with(work);
        }
        Frame f = begin(false);
        try {
            return with(work);
        } catch (RuntimeException e) {
            f.rollback = true;
            throw e;
        } finally {
            end(f);
        }
    }

    public static <T> T with(Work<T> work) {
        Connection tx = txConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
