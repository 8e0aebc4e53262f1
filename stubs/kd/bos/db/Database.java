/*
 * Stand-in for the platform's database access (plain invented name): the JDBC connection of the
 * current transaction, else the thread's autocommit one, to an embedded H2 database whose URL
 * comes from the setting swc.db.url, else whose file path comes from swc.db (default ./data/swc).
 * The schema's tables are created at first use.
 */
package kd.bos.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntitySchema;

public final class Database {

    private static final ThreadLocal<Connection> AUTOCOMMIT = new ThreadLocal<>();
    private static boolean schemaCreated;

    /** The connection of the current transaction, else this thread's autocommit connection. */
    public static Connection connection() {
        Connection current = TX.currentConnection();
        if (current != null) {
            return current;
        }
        try {
            Connection connection = AUTOCOMMIT.get();
            if (connection == null || connection.isClosed()) {
                connection = open();
                AUTOCOMMIT.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A new autocommit connection, after the schema's tables exist. */
    public static Connection open() throws SQLException {
        String url = System.getProperty("swc.db.url");
        if (url == null) {
            url = "jdbc:h2:" + new File(System.getProperty("swc.db", "./data/swc")).getAbsolutePath();
        }
        if (!url.toUpperCase().contains("LOCK_TIMEOUT")) {
            url += ";LOCK_TIMEOUT=60000";
        }
        Connection connection = DriverManager.getConnection(url, "sa", "");
        synchronized (Database.class) {
            if (!schemaCreated) {
                EntitySchema.createTables(connection);
                schemaCreated = true;
            }
        }
        return connection;
    }
}
