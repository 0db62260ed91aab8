// Stand-in for the host platform API: one level of a transaction; closing the outermost level commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final TXHandle owner;
    private final boolean root;
    private final Savepoint savepoint;
    private boolean rollback;

    /** owner is the handle a joining handle belongs to; null for a root or a savepoint. */
    TXHandle(Connection connection, TXHandle owner, boolean root, Savepoint savepoint) {
        this.connection = connection;
        this.owner = owner;
        this.root = root;
        this.savepoint = savepoint;
    }

    /** Rolls back at close; a handle that joined dooms the transaction it joined. */
    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    TXHandle owner() {
        return owner == null ? this : owner;
    }

    @Override
    public void close() {
        TX.pop(this);
        try {
            if (root) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } else if (savepoint != null) {
                if (rollback) {
                    connection.rollback(savepoint);
                } else {
                    connection.releaseSavepoint(savepoint);
                }
            }
        } catch (SQLException e) {
            throw new KDException("Transaction end failed: " + e.getMessage());
        }
    }
}
