/*
 * Clears every item log table on ports 3306 and 3307, seeds gain and use logs for today and
 * yesterday plus a fixed-date table of reason-150 grants, runs LostItemsProbe, and compares the
 * per-character lines in two output files as unordered sets.
 */
package cn.lanterel.bug;

import static cn.lanterel.bug.Db.day;
import static cn.lanterel.bug.Db.row;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;

public class LostItemsProbeTest {
    private static final String GEN = "char_id BIGINT, char_name VARCHAR(64), template_id INT, item_name VARCHAR(64), count INT, reason INT";
    private static final String USE = "char_id BIGINT, template_id INT, item_name VARCHAR(64), delta INT, char_name VARCHAR(64), log_time BIGINT, reason INT";

    @Test
    public void foldsGainsAndUsesIntoNewItemsLessReason150Grants() throws Exception {
        // The listing must come before seeding, so that only the rows below exist, including the
        // fixed-date table from a previous run.
        for (int port : new int[]{3306, 3307}) {
            for (String table : itemLogTables(port)) {
                Db.table(port, "wg_lj_log", table, null);
            }
        }
        // Gains come with reasons 104 and 1, and Ben's reason-104 gain for yesterday sits on the
        // second port.
        Db.table(3306, "wg_lj_log", "item_gen_log_" + day(0), GEN, row(21, "Ann", 1289, "a", 5, 104),
                row(21, "Ann", 1291, "c", 3, 104), row(22, "Ben", 1290, "b", 4, 104), row(22, "Ben", 1289, "a", 9, 1));
        Db.table(3307, "wg_lj_log", "item_gen_log_" + day(1), GEN, row(22, "Ben", 1292, "d", 6, 104));
        Db.table(3306, "wg_lj_log", "item_log_" + day(0), USE, row(21, 1289, "a", -2, "Ann", 0, 8),
                row(23, 1290, "b", -1, "Cid", 0, 8), row(22, 1290, "b", -7, "Ben", 0, 3));
        // This name has a fixed date rather than day(), so it is the same table on every run; its
        // templates 1268 and 1269 are the ones that appear in the expected lines.
        Db.table(3306, "wg_lj_log", "item_gen_log_2019_05_24", GEN,
                row(21, "Ann", 1268, "A", 1, 150), row(24, "Dan", 1269, "B", 1, 150));

        LostItemsProbe.main(new String[0]);

        // The 6 for char 21 matches its reason-104 gains 5 + 3 less its reason-8 use of 2, and the
        // 10 for char 22 matches its reason-104 gains 4 + 6 across both ports.
        assertEquals(new TreeSet<>(Arrays.asList("21 1268 6", "22 1269 10")), lines("newITemResult.log"));
        // Only char 21's count differs from the first file.
        assertEquals(new TreeSet<>(Arrays.asList("21 1268 5", "22 1269 10")), lines("stall.log"));
    }

    private static List<String> itemLogTables(int port) throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection c = Db.connect(port, "wg_lj_log"); PreparedStatement p = c.prepareStatement(
                "select table_name from information_schema.tables where table_schema = ? and table_name like ?")) {
            p.setString(1, "wg_lj_log");
            p.setString(2, "item%log%");
            ResultSet rs = p.executeQuery();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    private static TreeSet<String> lines(String file) throws Exception {
        // Unlike the other tests, the outputs are read from a fixed absolute directory, and the
        // TreeSet makes the comparison ignore line order and duplicates.
        return new TreeSet<>(Files.readAllLines(Paths.get("/data0/sql_bak", file)));
    }
}
