/*
 * Scans the item table of four local databases for four templates. It appends to one file each
 * item whose level value, read from its JSON properties, has a last-two-digit part above 7. main
 * calls findGenFromDb once per port. That method connects, compares the clock with a fixed
 * calendar moment and runs the single scan, which writes that port's matches before the next port
 * starts.
 */
package cn.lanterel.bug;

import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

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
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FindItemGen {
    private SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
    public static void main(String[] args) throws Exception {
        FindItemGen findItemGen = new FindItemGen();
        findItemGen.findGenFromDb(3306);
        findItemGen.findGenFromDb(3307);
        findItemGen.findGenFromDb(3308);
        findItemGen.findGenFromDb(3309);
    }
    private void findGenFromDb(Integer dbPort) throws Exception {
        Connection connection = getConn(dbPort);
        // getConn prints connection errors and returns null, and then this port is skipped.
        if(connection == null){
            return;
        }
        // Only year, month and day are set, so the time of day stays at the current time. Calendar
        // counts MONTH from zero.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.YEAR,2019);
        endOfDay.set(Calendar.MONTH,8);
        endOfDay.set(Calendar.DAY_OF_MONTH,25);
        long now = System.currentTimeMillis();
        // t_item holds no day, so it is read once.
        if (now > endOfDay.getTimeInMillis()){
            findLevelBigItems(connection,now);
        }
        connection.close();
    }
    private void findLevelBigItems(Connection connection,long dayTime) throws Exception {
        List<String> re = new ArrayList<>();
        String use_sql = "select charId, properties, templateId, id " +
                "from t_item where templateId in (20025,20026,20027,20028);";
        System.out.println(use_sql);
        PreparedStatement pstmt = connection.prepareStatement(use_sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                long charId = rs.getLong(1);
                String properties = rs.getString(2);
                int template_id = rs.getInt(3);
                String uid = rs.getString(4);
                // An empty properties string has no level value, so the row is skipped.
                if(properties.isEmpty()){
                    continue;
                }
                JSONObject jsonObject = JSONObject.fromObject(properties);
                // Key "16" holds a string that is itself parsed as a JSON array. Its first element
                // is the level value.
                JSONArray jsonArray = JSONArray.fromObject(jsonObject.getString("16"));
                int _levelTempId = jsonArray.getInt(0);
                // A value of 1208 gives remainder 8 and is kept, while 1207 gives 7 and is
                // dropped. Zero or negative values are always dropped.
                if(_levelTempId > 0 && (_levelTempId % 100) > 7){
                    re.add(charId +" "+uid+" "+template_id + " 星"+_levelTempId);
                }
            }
            // Lines reach the file only after every row is read, so a port whose scan fails writes
            // nothing.
            writeToFile(re,"levelBig.log");
        }catch (MySQLSyntaxErrorException errorException){
            System.out.println(errorException.getMessage());
        }finally {
            pstmt.close();
        }
    }
    private void writeToFile(List<String> result,String fileName) throws Exception{
        // The file is opened in append mode, so lines from each port and from earlier runs
        // accumulate.
        PrintWriter _writer = new PrintWriter(new FileWriter(fileName,true));
        for(String _result : result){
            _writer.write(_result + "\n");
        }
        _writer.flush();
        _writer.close();
    }

    private Connection getConn(int port) {
        String driver = "com.mysql.jdbc.Driver";
        String url = "jdbc:mysql://localhost:"+port+"/wg_lj";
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
}
