/*
 * Stand-in for the platform's transactions: a per-thread stack of handles. required() joins the
 * current transaction or starts one; requiresNew() always starts one on its own connection. Work
 * outside a transaction commits at once.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Database;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = STACK.get().peek();
        return current == null ? requiresNew() : push(new TXHandle(current.transaction, false));
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = Database.open();
            connection.setAutoCommit(false);
            return push(new TXHandle(new TXHandle.Transaction(connection), true));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The connection of the innermost open transaction of this thread, or null. */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.transaction.connection;
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }
}
