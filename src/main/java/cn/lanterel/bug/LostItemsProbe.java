/*
 * Sums per character and item template the count column of item generation log rows and the delta
 * column of item log rows for four templates, over a span of daily tables. It then folds those
 * templates into two replacement ids and subtracts one fixed day's generation counts for the
 * replacements. findLostFromServer picks the ports. For each port, findLostFromDb walks the days
 * backward to fill totalGive and totalUseCount, reads the single-day rows into todayGive, closes
 * the connection and calls mergeResult to write the stage files. The maps are fields that are
 * never cleared, so with two ports the second mergeResult writes the totals of both ports over the
 * first port's files.
 */
package cn.lanterel.bug;

import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LostItemsProbe {
    /**
     * All four maps use CharIdAndItemId keys, which match on character id and template id only.
     * Rows that differ only in names or time fold together, and the entry keeps the first key
     * object's names.
     */
    private Map<CharIdAndItemId,Integer> totalUseCount = new HashMap<>();

    private Map<CharIdAndItemId,Integer> totalGive = new HashMap<>();

    private Map<CharIdAndItemId,Integer> todayGive = new HashMap<>();

    /**
     * mergeResult replaces this map with the folded map, then reduces it in place by todayGive
     * before the stall output.
     */
    private Map<CharIdAndItemId,Integer> newItemResult = new HashMap<>();

    private SimpleDateFormat format;

    public LostItemsProbe(){
        format = new SimpleDateFormat("yyyy_MM_dd");
    }
    /**
     * Port 3306 is always included. Port 3307 is included only when its data directory exists on
     * this host.
     */
    public List<Integer> findMysqlCount(){
        List<Integer> list = new ArrayList<>();
        list.add(3306);
        File file = new File("/var/lib/mysql3307");
        if(file.isDirectory()){
            list.add(3307);
        }
        return list;
    }
    /***
     * 开始统计
     * @throws Exception e
     */
    public void findLostFromServer() throws Exception {
        for(Integer dbPort : findMysqlCount()){
            System.out.println("find port "+ dbPort);
            findLostFromDb(dbPort);
        }
    }
    private void findLostFromDb(Integer dbPort) throws Exception {
        Connection connection = getConn(dbPort);
        // getConn prints connection errors and returns null, and then this port is skipped.
        if(connection == null){
            return;
        }
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.YEAR,2019);
        endOfDay.set(Calendar.MONTH,3);
        endOfDay.set(Calendar.DAY_OF_MONTH,20);
        long now = System.currentTimeMillis();
        // Steps back one day at a time from the current instant while still after the fixed
        // calendar moment, running both queries for each day before stepping. Only year, month and
        // day were set, so the bound keeps the current time of day.
        while (now > endOfDay.getTimeInMillis()){
            findUsedDayByDay(connection,now);
            findGiveDayByDay(connection,now);
            now -= TimeUnit.DAYS.toMillis(1);
        }
        // Runs once per port after the walk. It reads one table with a fixed name, independent of
        // the loop range.
        findSendToday(connection);
        connection.close();
        // Called per port after the connection is closed. It reads only the shared maps.
        mergeResult();
    }
    private void mergeResult() throws Exception {
        System.out.println("begin merge!!");
        // The three raw maps are written first, and each file is truncated on open.
        writeToFile(totalGive,"/data0/sql_bak/gain.log");
        writeToFile(totalUseCount,"/data0/sql_bak/cost.log");
        writeToFile(todayGive,"/data0/sql_bak/todayGive.log");
        Map<CharIdAndItemId,Integer> result = new HashMap<>();
        // Keys start from the generation side. A use-side value is added only when the key was
        // generated too, so use with no generation in the range is dropped. For example, 10
        // generated plus a delta of -3 gives 7.
        for(Map.Entry<CharIdAndItemId,Integer> _gainEntity : totalGive.entrySet()){
            result.put(_gainEntity.getKey(),_gainEntity.getValue());
        }
        for(Map.Entry<CharIdAndItemId,Integer> _usedEntity : totalUseCount.entrySet()){
            if(result.containsKey(_usedEntity.getKey())){
                result.put(_usedEntity.getKey(),result.get(_usedEntity.getKey()) + _usedEntity.getValue());
            }
        }
        writeToFile(result,"/data0/sql_bak/oldITemResult.log");

        newItemResult = mergeToNewItem(result);
        writeToFile(newItemResult,"/data0/sql_bak/newITemResult.log");

        // todayGive keys carry the replacement ids, so they match the folded keys. A key present
        // only in todayGive is ignored, and the result can go below zero.
        for(Map.Entry<CharIdAndItemId,Integer> _todayGiveEntry : todayGive.entrySet()){
            if(newItemResult.containsKey(_todayGiveEntry.getKey())){
                newItemResult.put(_todayGiveEntry.getKey(),newItemResult.get(_todayGiveEntry.getKey()) - _todayGiveEntry.getValue());
            }
        }
        writeToFile(newItemResult,"/data0/sql_bak/stall.log");
    }
    private Map<CharIdAndItemId,Integer> mergeToNewItem(Map<CharIdAndItemId,Integer> result){
        Map<CharIdAndItemId,Integer> newItemResult = new HashMap<>(result.size());
        for(Map.Entry<CharIdAndItemId,Integer> _oldEntry : result.entrySet()){
            CharIdAndItemId _oldItemKey = _oldEntry.getKey();
            // old template ids are folded into their replacement ids
            int _modifyId = 0;
            int _oldId = _oldItemKey.getItemId();
            // 1289 or 1291 map to 1268, and 1290 or 1292 map to 1269. Any other id stays at 0.
            if(_oldId == 1289 || _oldId == 1291) {
                _modifyId = 1268;
            }else if(_oldId == 1290 || _oldId == 1292){
                _modifyId = 1269;
            }
            CharIdAndItemId _newItemKey = new CharIdAndItemId(_oldItemKey.getCharId(),_oldItemKey.getCharName(),_modifyId,_oldItemKey.getItemName());
            // Entries landing on the same new key are summed. One character with 4 under 1289 and
            // 2 under 1291 ends with 6 under 1268. The new key keeps both names but not costTime.
            if(!newItemResult.containsKey(_newItemKey)){
                newItemResult.put(_newItemKey,_oldEntry.getValue());
            }else {
                newItemResult.put(_newItemKey,newItemResult.get(_newItemKey) + _oldEntry.getValue());
            }
        }
        return newItemResult;
    }
    private void writeToFile(Map<CharIdAndItemId,Integer> result,String fileName) throws Exception{
        // FileWriter without append truncates, so each call replaces the file. Each line is the
        // key text (character id and template id) followed by the value, in HashMap order.
        PrintWriter _writer = new PrintWriter(new FileWriter(fileName));
        for(Map.Entry<CharIdAndItemId,Integer> _result : result.entrySet()){
            _writer.write(_result.getKey().toString()+" "+_result.getValue()+"\n");
        }
        _writer.flush();
        _writer.close();
    }
    private void findSendToday(Connection connection) throws Exception{
        // The table name is fixed, so every port and every run reads the same day. The summing
        // mirrors findGiveDayByDay.
        String use_sql = "select char_id, char_name, template_id, item_name, count from item_gen_log_2019_05_24 " +
                "where reason = 150 and template_id in (1268,1269);";
        PreparedStatement pstmt = connection.prepareStatement(use_sql);
        System.out.println(use_sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                long charId = rs.getLong(1);
                String charName = rs.getString(2);
                int templateId = rs.getInt(3);
                String itemName = rs.getString(4);
                int giveCount = rs.getInt(5);
                CharIdAndItemId charIdAndItemId = new CharIdAndItemId(charId,charName,templateId,itemName);
                if(!todayGive.containsKey(charIdAndItemId)){
                    todayGive.put(charIdAndItemId,giveCount);
                }else {
                    todayGive.put(charIdAndItemId,todayGive.get(charIdAndItemId) + giveCount);
                }
            }
        }catch (MySQLSyntaxErrorException errorException){
            System.out.println(errorException.getMessage());
        }finally {
            pstmt.close();
        }
    }
    private void findUsedDayByDay(Connection connection,long dayTime) throws Exception {
        String dayStr = format.format(dayTime);
        // Each day reads its own table, named from format's yyyy_MM_dd text.
        String use_sql = "select char_id, template_id, item_name, delta, char_name, log_time from item_log_"+dayStr
                +" where reason = 8 and template_id in (1289, 1290, 1291, 1292);";
        PreparedStatement pstmt = connection.prepareStatement(use_sql);
        System.out.println(use_sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                long charId = rs.getLong(1);
                int templateId = rs.getInt(2);
                String itemName = rs.getString(3);
                int costCount = rs.getInt(4);
                String charName = rs.getString(5);
                long costTime = rs.getLong(6);
                CharIdAndItemId charIdAndItemId = new CharIdAndItemId(charId,charName,templateId,itemName);
                // costTime takes no part in equality. When a key already exists, the map keeps the
                // first row's key object and its time, and later times are not stored.
                charIdAndItemId.setCostTime(costTime);
                if(!totalUseCount.containsKey(charIdAndItemId)){
                    totalUseCount.put(charIdAndItemId,costCount);
                }else {
                    totalUseCount.put(charIdAndItemId,totalUseCount.get(charIdAndItemId) + costCount);
                }
            }
        }catch (MySQLSyntaxErrorException errorException){
            System.out.println(errorException.getMessage());
        }finally {
            pstmt.close();
        }
    }
    private void findGiveDayByDay(Connection connection,long beginOfDay)throws Exception{
        String dayStr = format.format(beginOfDay);
        // The generation side sums the count column per key, while the use side sums delta.
        // mergeResult adds the two directly.
        String use_sql = "select char_id, char_name, template_id, item_name, count from item_gen_log_"+dayStr+
                " where reason = 104 and template_id in (1289, 1290, 1291, 1292);";
        PreparedStatement pstmt = connection.prepareStatement(use_sql);
        System.out.println(use_sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                long charId = rs.getLong(1);
                String charName = rs.getString(2);
                int templateId = rs.getInt(3);
                String itemName = rs.getString(4);
                int giveCount = rs.getInt(5);
                CharIdAndItemId charIdAndItemId = new CharIdAndItemId(charId,charName,templateId,itemName);
                if(!totalGive.containsKey(charIdAndItemId)){
                    totalGive.put(charIdAndItemId,giveCount);
                }else {
                    totalGive.put(charIdAndItemId,totalGive.get(charIdAndItemId) + giveCount);
                }
            }
        }catch (MySQLSyntaxErrorException errorException){
            System.out.println(errorException.getMessage());
        }finally {
            pstmt.close();
        }
    }
    /**
     * Any exception from the scan is reduced to its message, and the run ends.
     */
    public static void main(String[] args) {
        LostItemsProbe probe = new LostItemsProbe();
        try {
            probe.findLostFromServer();
        }catch (Exception e){
            System.out.println(e.getMessage());
        }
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
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return conn;
    }
    class CharIdAndItemId{
        private long charId;
        private int itemId;
        private String charName;
        private String itemName;
        private long costTime;

        public CharIdAndItemId(long charId,String charName,int itemId,String itemName){
            this.charId = charId;
            this.itemId = itemId;
            this.charName = charName;
            this.itemName = itemName;
        }

        public long getCostTime() {
            return costTime;
        }

        public void setCostTime(long costTime) {
            this.costTime = costTime;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getCharName() {
            return charName;
        }

        public void setCharName(String charName) {
            this.charName = charName;
        }

        public long getCharId() {
            return charId;
        }

        public void setCharId(long charId) {
            this.charId = charId;
        }

        public int getItemId() {
            return itemId;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        /**
         * Only charId and itemId decide equality and the hash, and both agree, so HashMap lookups
         * ignore names and costTime.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CharIdAndItemId that = (CharIdAndItemId) o;
            return charId == that.charId &&
                    itemId == that.itemId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(charId, itemId);
        }

        /**
         * Output lines therefore show ids only, never the names carried in the key.
         */
        @Override
        public String toString() {
            return charId+" "+itemId;
        }
    }
}
