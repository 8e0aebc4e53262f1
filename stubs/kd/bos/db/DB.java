/*
 * Stand-in for the platform's id generator: ids from one database sequence starting at
 * 100000000, whatever the table named.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB {

    public static long genLongId(String table) {
        return genLongIds(table, 1)[0];
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        try (PreparedStatement statement = Database.connection()
                .prepareStatement("SELECT NEXT VALUE FOR swc_id FROM SYSTEM_RANGE(1, ?)")) {
            statement.setInt(1, count);
            try (ResultSet rows = statement.executeQuery()) {
                for (int i = 0; rows.next(); i++) {
                    ids[i] = rows.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return ids;
    }
}
