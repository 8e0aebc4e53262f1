/*
 * Static SQL helpers for the job tests. execute runs literal statements, while update and rows
 * bind positional parameters through prepare. rows turns each result row into one string, so a
 * test can compare query results with a plain list of strings. Each call prepares its statement on
 * Database.connection() and closes the statement and result set when done.
 */
package kd.swc.hscs.business;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.Database;

/**
 * Plain SQL for the job tests: runs statements and reads rows back as space-separated text; values go in as parameters.
 */
public final class TestDb {

    private TestDb() {
    }

    /**
     * Runs the statements in the given order on one Statement; the first one that throws stops the
     * rest.
     */
    public static void execute(String... sqls) throws SQLException {
        try (Statement statement = Database.connection().createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    public static void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    public static List<String> rows(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    // Columns are joined by single spaces. getString returns null for SQL NULL and
                    // append writes that as "null", which is why expectations such as "11091 null
                    // 4" appear in the tests.
                    row.append(i > 1 ? " " : "").append(result.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * The caller owns the returned statement and must close it; update and rows both do this with
     * try-with-resources.
     */
    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = Database.connection().prepareStatement(sql);
        // JDBC parameter indexes start at 1, so params[0] binds to the first ?.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
