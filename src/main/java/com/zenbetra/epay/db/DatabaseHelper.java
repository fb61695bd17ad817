/*
 * Keeps the epay_cards table and a cached price-conversion table in step for the card-charging
 * schedulers. loadScratchCard fills a static three-level map from scratch_cards once, and
 * getConversionPrice reads from that map. Rows move through status codes: insertRequest writes 0,
 * updateSendRequest sets 1, and updateReceptionResponse and updateTransactionSuccess set whatever
 * status the caller passes (2, 3 and 4 in the shown schedulers). processResonse hands rows at
 * status 2 or 3 to a ReponseProcess callback. The update methods commit by themselves only when
 * the connection is not in auto-commit mode, and they leave the connection open for the caller's
 * loop.
 */
package com.zenbetra.epay.db;

import com.galaxy.framework.server.util.AppServer;
import com.galaxy.framework.sql.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseHelper {

    Log log = LogFactory.getLog(DatabaseHelper.class);
    /**
     * map(game_id,map((providerCode, map(price_card,conversionPrice)))
     */
    private static Map<Integer, Map<String, Map<Integer, Integer>>> mapCard = new HashMap<Integer, Map<String, Map<Integer, Integer>>>();

    private static DatabaseHelper instance;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    private DatabaseHelper() {
    }

    /**
     * Returns 0 when game, provider or price has no entry in the table.
     */
    public int getConversionPrice(Integer gameid, String providerCode, Integer price) {
        // Each null check stops the lookup at the first missing level. Example: after a row (game
        // 1, "VMS", 10000, 8000) is loaded, getConversionPrice(1, "VMS", 10000) returns 8000, and
        // a price of 20000 returns 0.
        Map<String, Map<Integer, Integer>> providers = mapCard.get(gameid);
        Map<Integer, Integer> prices = providers == null ? null : providers.get(providerCode);
        Integer conversionPrice = prices == null ? null : prices.get(price);
        return conversionPrice == null ? 0 : conversionPrice;
    }

    public void loadScratchCard() {
        // Reads the table at most once per process while the cache holds data; a failed load
        // clears the map, so the next call tries again.
        if(mapCard.size()!=0)
            return;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT provider_code,price,conversion_price,game_id FROM scratch_cards";
            connection = AppServer.getConnection();
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String providerCode = rs.getString(1);
                int price = rs.getInt(2);
                int conversionPrice = rs.getInt(3);
                int gameId = rs.getInt(4);

                // Missing game and provider levels are created on demand, so rows can arrive in
                // any order.
                Map<String, Map<Integer, Integer>> providers = mapCard.get(gameId);
                if (providers == null) {
                    providers = new HashMap<String, Map<Integer, Integer>>();
                    mapCard.put(gameId, providers);
                }
                Map<Integer, Integer> prices = providers.get(providerCode);
                if (prices == null) {
                    prices = new HashMap<Integer, Integer>();
                    providers.put(providerCode, prices);
                }

                // Duplicate (game, provider, price) rows overwrite one another, and the last row
                // read wins.
                prices.put(price, conversionPrice);
                System.out.println("map size"+mapCard.size());
                System.out.println("map1 size"+providers.size());
                System.out.println("map2 size"+prices.size());
            }
        } catch (Exception e) {
            log.error("", e);
            // Drops a partly filled cache, so the size check above does not mistake it for a
            // complete load.
            mapCard.clear();
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmt);
            Database.closeObject(connection);
        }
    }

    /**
     * Builds trans_id as gameid + "_" + trans_id, for example game 3 and transaction 12345 give
     * "3_12345". Status 0 makes the row visible to the request schedulers. Errors are logged and
     * not thrown, and the passed connection is closed when the method ends.
     */
    public void insertRequest(Connection conn, int gameid, long trans_id, String username, String providerCode, String cardCode, String cardSeri) {

        PreparedStatement stmt = null;
        String transId = gameid + "_" + trans_id;
        String sql = "INSERT INTO epay_cards(trans_id,username,provider_code,card_code,card_seri,STATUS,created_at,game_id,response_status) values (?,?,?,?,?,0,now(),?,-999)";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, transId);
            stmt.setString(2, username);
            stmt.setString(3, providerCode);
            stmt.setString(4, cardCode);
            stmt.setString(5, cardSeri);
            stmt.setInt(6, gameid);
            stmt.execute();

        } catch (Exception e) {
            log.error(e);
        } finally {
            Database.closeObject(stmt);
            Database.closeObject(conn);
        }
    }

    /**
     * Marks the row as sent (status 1) with the request payload and session id. It logs and
     * rethrows on failure, so the caller's loop stops.
     */
    public void updateSendRequest(Connection conn, int id, String requestData, String sessionId) throws Exception {
        PreparedStatement stmt = null;

        String sql = "update epay_cards set request =?, requested_at = now(), status = 1, session_id = ? where id =?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, requestData);
            stmt.setString(2, sessionId);
            stmt.setInt(3, id);
            stmt.executeUpdate();
            // With auto-commit on, executeUpdate has already made the change durable, so no
            // explicit commit is needed.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            Database.closeObject(stmt);
        }

    }

    /**
     * The status value is put into the SQL text, and all other values are bound as parameters. The
     * method stores the provider's message and status code, the face amount and the converted
     * amount.
     */
    public void updateReceptionResponse(Connection conn, int id, String responseData, String responseStatus, int price, int conversionPrice, int status) throws Exception {
        PreparedStatement stmt = null;
        String sql = "update epay_cards set response =?, responsed_at = now(), status=" + status + ", response_status = ?,price =?, conversion_price =? where id =?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, responseData);
            stmt.setString(2, responseStatus);
            stmt.setInt(3, price);
            stmt.setInt(4, conversionPrice);
            stmt.setInt(5, id);
            stmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            Database.closeObject(stmt);
        }

    }

    /**
     * Exceptions are logged and not rethrown, so callers go on to their next row whether or not
     * the update succeeded.
     */
    public void updateTransactionSuccess(Connection conn, int id, int status) {
        PreparedStatement stmt = null;
        String sql = "update epay_cards set status=" + status + " where id =?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, id);
            stmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            Database.closeObject(stmt);
        }

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Manual run that updates row 4 through both update methods, each with a fresh connection.
        DatabaseHelper helper = new DatabaseHelper();
        helper.updateSendRequest(AppServer.getConnection(), 4, "xxx", "yyy");
        helper.updateReceptionResponse(AppServer.getConnection(), 4, "Ban da thanh toan thanh cong", "1", 1000, 150, 2);
    }
    
    /**
     * Rows are filtered by status 2 or 3 and by the given game. The connection is closed in
     * finally, so the caller cannot reuse it.
     */
    public void processResonse(Connection connection,ReponseProcess reponseProcess,int gameId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "select id,username,conversion_price,response,response_status from epay_cards where (status = 2 or status = 3) and game_id = "+gameId;
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                String username = rs.getString(2);
                int price = rs.getInt(3);
                String response = rs.getString(4);
                int responseStatus = rs.getInt(5);
                // The third column is conversion_price, so the callback receives the converted
                // amount and not the face value.
                String error = reponseProcess.process(username, responseStatus, response, price);
                // A null or empty result counts as success and moves the row to status 4. Any
                // other text leaves the row where it is.
                if (!StringUtils.isEmpty(error)) {
                    System.out.println("Có lỗi xảy ra khi Nap tien " + price + "cho tai khoan " + username + "\n"+error);
                    continue;
                }
                updateTransactionSuccess(connection, id, 4);
                System.out.println("Nap tien " + price + "cho tai khoan " + username + " xong.");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmt);
            Database.closeObject(connection);
        }
    }
     
    /**
     * Callback contract: return null or an empty string on success, or an error message on
     * failure.
     */
    public  interface ReponseProcess{
        public String process(String username, int responseStatus, String response, int price);
    }
}
