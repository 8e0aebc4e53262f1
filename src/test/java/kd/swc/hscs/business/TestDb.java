package kd.swc.hscs.business;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.Database;

/**
 * Plain SQL for the job tests: runs statements and reads rows back as space-separated text.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void execute(String... sqls) throws SQLException {
        try (Statement statement = Database.connection().createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    public static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = Database.connection().createStatement(); ResultSet result = statement.executeQuery(sql)) {
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    row.append(i > 1 ? " " : "").append(result.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
