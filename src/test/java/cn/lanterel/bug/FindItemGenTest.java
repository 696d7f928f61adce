/*
 * Seeds t_item on ports 3306 and 3308, leaves 3309 without the table and 3307 without the wg_lj
 * schema, runs FindItemGen, and checks the lines in levelBig.log.
 */
package cn.lanterel.bug;

import static cn.lanterel.bug.Db.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import org.junit.Test;

public class FindItemGenTest {
    private static final String COLUMNS = "id BIGINT, charId BIGINT, templateId INT, properties TEXT";

    @Test
    public void keepsItemsOfTheFourTemplatesWhoseLevelEndsAboveSeven() throws Exception {
        Db.table(3306, "wg_lj", "t_item", COLUMNS,
                row(1, 11, 20025, "{\"16\":[1208]}"), row(2, 11, 20026, "{\"16\":[1207]}"),
                row(3, 11, 20027, "{\"16\":[1300]}"), row(4, 11, 20028, ""), row(5, 11, 20029, "{\"16\":[1208]}"));
        Db.table(3308, "wg_lj", "t_item", COLUMNS, row(6, 12, 20028, "{\"16\":[1209]}"));
        Db.table(3309, "wg_lj", "t_item", null);
        new File("levelBig.log").delete();
        // The run must still write its log while 3307 has no wg_lj schema.
        execute3307("drop database if exists wg_lj");
        try {
            FindItemGen.main(new String[0]);
        } finally {
            // The finally block restores the schema, now empty, even if main throws, so later
            // tests can still connect to wg_lj on 3307.
            execute3307("create database wg_lj");
        }

        assertEquals(Arrays.asList("11 1 20025 星1208", "12 6 20028 星1209"),
                Files.readAllLines(new File("levelBig.log").toPath()));
    }

    private static void execute3307(String sql) throws Exception {
        try (Connection c = Db.connect(3307, ""); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
