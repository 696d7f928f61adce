/*
 * Seeds money_log tables for today and yesterday on four ports, runs DragChargeCost with
 * yesterday's suffix, and checks the per-character lines it writes to costCharge.log.
 */
package cn.lanterel.bug;

import static cn.lanterel.bug.Db.day;
import static cn.lanterel.bug.Db.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class DragChargeCostTest {
    private static final String COLUMNS = "char_id BIGINT, char_name VARCHAR(64), main_currency INT, main_delta INT, alt_delta INT";

    @Test
    public void mergesSpendingOfCurrencyTwoByCharAcrossPortsAndDays() throws Exception {
        // Both days are dropped on every port so tables left by earlier runs add no rows.
        for (int port = 3306; port <= 3309; port++) {
            Db.table(port, "wg_lj_log", "money_log_" + day(0), null);
            Db.table(port, "wg_lj_log", "money_log_" + day(1), null);
        }
        Db.table(3306, "wg_lj_log", "money_log_" + day(0), COLUMNS,
                row(7, "First", 2, -10, -1), row(7, "First", 2, 50, 50), row(7, "First", 1, -100, -100));
        Db.table(3307, "wg_lj_log", "money_log_" + day(1), COLUMNS, row(7, "Second", 2, -20, -2));
        Db.table(3308, "wg_lj_log", "money_log_" + day(1), COLUMNS, row(8, "Other", 2, -5, -9));
        // Removing the old log means the file read below comes only from this run.
        new File("costCharge.log").delete();

        DragChargeCost.main(new String[]{day(1)});

        // Char 7 gives -10 + -20 = -30 and -1 + -2 = -3 from its currency-2 spending, while the
        // +50 row and the currency-1 row are left out, and the name stays "First" although port
        // 3307 says "Second".
        assertEquals(Arrays.asList("8 Other -5 -9", "7 First -30 -3"),
                Files.readAllLines(new File("costCharge.log").toPath()));
    }
}
