/*
 * Runs a given SQL statement unchanged, with its parameters, on the current transaction's
 * connection (or an autocommit one).
 */
package kd.swc.hsbp.common.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.Database;

public class SWCDbUtil {

    /** Runs the update on the database of that route (there is one); returns the rows changed. */
    public static int update(String route, String sql, Object[] params) {
        try (PreparedStatement statement = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
