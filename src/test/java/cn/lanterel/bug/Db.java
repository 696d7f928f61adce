/*
 * Test fixture helpers that seed MySQL schemas on local servers by port: table rebuilds one table,
 * row packs values, and day builds the date suffix of daily log tables.
 */
package cn.lanterel.bug;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Test rows on the local servers that stubs/mysql-servers.sh starts.
 */
final class Db {
    /**
     * Opens a new connection on every call, and the caller must close it.
     */
    static Connection connect(int port, String db) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:" + port + "/" + db, "root", "YOUR_DB_PASSWORD");
    }

    /** Drops the table; with columns, creates it anew holding the rows. */
    static void table(int port, String db, String table, String columns, Object[]... rows) throws SQLException {
        try (Connection c = connect(port, db); Statement s = c.createStatement()) {
            // Dropping first lets reruns start empty; with null columns the table is only removed
            // and rows are ignored.
            s.execute("drop table if exists " + table);
            if (columns == null) {
                return;
            }
            s.execute("create table " + table + " (" + columns + ")");
            for (Object[] row : rows) {
                // One placeholder per value, so each row must give every column in declared order;
                // a three-value row yields "?,?,?".
                String marks = String.join(",", Collections.nCopies(row.length, "?"));
                try (PreparedStatement p = c.prepareStatement("insert into " + table + " values (" + marks + ")")) {
                    for (int i = 0; i < row.length; i++) {
                        p.setObject(i + 1, row[i]);
                    }
                    p.executeUpdate();
                }
            }
        }
    }

    static Object[] row(Object... values) {
        return values;
    }

    static String day(int daysAgo) {
        // Formats local time, so day(0) is today's suffix and day(1) is yesterday's, in the same
        // yyyy_MM_dd shape as fixed names like item_gen_log_2019_05_24.
        return new SimpleDateFormat("yyyy_MM_dd").format(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
    }
}
