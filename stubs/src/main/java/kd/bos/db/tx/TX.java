// Stand-in for the host platform API: transactions on the thread's connection (a new one nests as a savepoint).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required(String name) {
        Deque<TXHandle> handles = HANDLES.get();
        if (handles.isEmpty()) {
            return requiresNew(name);
        }
        TXHandle handle = new TXHandle(DB.getConnection(), handles.peek().owner(), false, null);
        handles.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    /**
     * A nested call only sets a savepoint on the same connection, so an outer rollback undoes this
     * work too, unlike the platform, which runs it as an independent transaction.
     */
    public static TXHandle requiresNew(String name) {
        Deque<TXHandle> handles = HANDLES.get();
        Connection connection = DB.getConnection();
        TXHandle handle;
        try {
            if (handles.isEmpty()) {
                connection.setAutoCommit(false);
                handle = new TXHandle(connection, null, true, null);
            } else {
                handle = new TXHandle(connection, null, false, connection.setSavepoint());
            }
        } catch (SQLException e) {
            throw new KDException("Transaction start failed: " + e.getMessage());
        }
        handles.push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
