/*
 * Totals two summed currency columns per character from daily money log tables on four local
 * database ports, then writes one line per character sorted by the second total. main takes the
 * start date from args[0] and calls dragCharge for each port. dragCharge walks the days backward
 * and feeds each day's grouped rows through addOrMerge into the shared total map. mergeSameChar
 * writes the file once every port is done. The map is never cleared, so rows from every port and
 * day merge under the same character id.
 */
package cn.lanterel.bug;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DragChargeCost {

    /**
     * Keyed by character id. The first CostInfo stored for an id stays, and later rows are added
     * onto it, so its name comes from the first row seen.
     */
    private Map<Long,CostInfo> total = new HashMap<>();

    private SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
    /**
     * Holds midnight of the args[0] date in the default time zone, because the pattern has no time
     * fields. It is the lower bound of the day walk.
     */
    private Calendar endOfDay;
    public DragChargeCost(String[] args) throws ParseException {
        Date t = format.parse(args[0]);
        endOfDay = Calendar.getInstance();
        endOfDay.setTime(t);
    }
    public static void main(String[] args) throws Exception {
        DragChargeCost drag = new DragChargeCost(args);
        drag.dragCharge(3306);
        drag.dragCharge(3307);
        drag.dragCharge(3308);
        drag.dragCharge(3309);
        drag.mergeSameChar();
    }
    private void mergeSameChar() {
        List<CostInfo> result = new ArrayList<>(total.values());
        Collections.sort(result, new Comparator<CostInfo>() {
            @Override
            public int compare(CostInfo o1, CostInfo o2) {
                // Sorts ascending by summed gift, smallest first.
                return o1.getCostGift() - o2.getCostGift();
            }
        });
        List<String> strResult = new ArrayList<>();
        for(CostInfo _info : result){
            strResult.add(_info.toString());
        }
        try {
            // The file is opened without append, so each run replaces it. A write failure is only
            // printed.
            writeToFile(strResult,"costCharge.log");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void dragCharge(Integer dbPort) throws Exception {
        Connection connection = getConn(dbPort);
        if(connection == null){
            return;
        }
        long now = System.currentTimeMillis();
        // Run at 10:00 three days after the start date, the loop reads four tables: today, the two
        // days before, and the start date itself at 10:00, which is still after its midnight.
        while (now > endOfDay.getTimeInMillis()){
            findUsedDayByDay(connection,now);
            now -= TimeUnit.DAYS.toMillis(1);
        }
        connection.close();
    }
    private void findUsedDayByDay(Connection connection,long dayTime) throws Exception {
        String use_sql = "select char_id, char_name, main_currency, sum(main_delta), sum(alt_delta) from money_log_"
                + format.format(dayTime)+"  where main_currency = 2 and (main_delta < 0 or alt_delta <0) group by char_id;";
        System.out.println(use_sql);

        PreparedStatement pstmt = connection.prepareStatement(use_sql);

        // Only failures while running or reading the query are caught, so a failing day is printed
        // and skipped. A failure in prepareStatement leaves through dragCharge and ends main.
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                long charId = rs.getLong(1);
                String char_name = rs.getString(2);
                // Columns 4 and 5 are the two sums. The third column is not read, and getInt gives
                // 0 for a NULL sum.
                int charge = rs.getInt(4);
                int gift = rs.getInt(5);
                CostInfo costInfo = new CostInfo(charId,char_name,charge,gift);
                this.addOrMerge(costInfo);
            }
        }catch (Exception errorException){
            System.out.println(errorException.getMessage());
        }finally {
            pstmt.close();
        }
    }
    /**
     * Two rows for id 7 with charge -10 and -5 leave one entry with charge -15. Gift adds the same
     * way.
     */
    private void addOrMerge(CostInfo costInfo){
        if(!total.containsKey(costInfo.getCharId())){
            total.put(costInfo.getCharId(),costInfo);
        }else {
            CostInfo  oldInfo = total.get(costInfo.getCharId());
            oldInfo.addCostCharge(costInfo.getCostCharge());
            oldInfo.addCostGift(costInfo.getCostGift());
        }
    }
    private void writeToFile(List<String> results,String fileName) throws Exception{
        PrintWriter _writer = new PrintWriter(new FileWriter(fileName,false));
        for(String _result : results){
            _writer.write(_result + "\n");
        }
        _writer.flush();
        _writer.close();
    }
    private Connection getConn(int port){
        String driver = "com.mysql.jdbc.Driver";
        String url = "jdbc:mysql://localhost:"+port+"/wg_lj_log";
        String username = "root";
        String password = "YOUR_DB_PASSWORD";
        Connection conn = null;
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(url, username, password);
        } catch (Exception e) {}
        return conn;
    }
    /**
     * Mutable running totals for one character. toString gives the output line: id, name, charge
     * and gift, separated by spaces.
     */
    class CostInfo{
        private long charId;
        private String charName;
        private int costCharge;

        private int costGift;

        public CostInfo(long charId, String charName, int costCharge, int costGift) {
            this.charId = charId;
            this.charName = charName;
            this.costCharge = costCharge;
            this.costGift = costGift;
        }

        public void addCostCharge(int add){
            this.costCharge += add;
        }
        public void addCostGift(int add){
            this.costGift += add;
        }
        public long getCharId() {
            return charId;
        }

        public void setCharId(long charId) {
            this.charId = charId;
        }

        public String getCharName() {
            return charName;
        }

        public void setCharName(String charName) {
            this.charName = charName;
        }

        public int getCostCharge() {
            return costCharge;
        }

        public void setCostCharge(int costCharge) {
            this.costCharge = costCharge;
        }

        public int getCostGift() {
            return costGift;
        }

        public void setCostGift(int costGift) {
            this.costGift = costGift;
        }

        @Override
        public String toString() {
            return charId+" "+charName +" "+costCharge+" "+costGift;
        }
    }
}
