/*
 * Stand-in for the platform's transaction handle. markRollback marks the whole transaction (also
 * from a joined handle); commit commits the work so far unless marked; close of the handle that
 * started the transaction commits it, or rolls it back when marked, and closes its connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    /** A connection and its rollback mark, shared by the handles that joined it. */
    static class Transaction {
        final Connection connection;
        boolean rollback;

        Transaction(Connection connection) {
            this.connection = connection;
        }
    }

    final Transaction transaction;
    private final boolean owner;
    private boolean closed;

    TXHandle(Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    public void markRollback() {
        transaction.rollback = true;
    }

    public void commit() {
        if (owner && !transaction.rollback) {
            try {
                transaction.connection.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.STACK.get().remove(this);
        if (!owner) {
            return;
        }
        try (Connection connection = transaction.connection) {
            if (transaction.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
