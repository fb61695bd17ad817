/*
 * Sends pending card top-ups to the Epay service. Each run makes sure the conversion cache is
 * loaded, then takes every status-0 row. For each row it logs in for a session, marks the row
 * sent, charges the card and records the reply at status 2. When login returns an empty session
 * id, it records the login message at status 3 instead. The session id held when the loop ends is
 * logged out in finally.
 */
package com.zenbetra.epay.scheduler;

import com.galaxy.framework.scheduler.AbstractScheduler;
import com.galaxy.framework.server.util.AppServer;
import com.galaxy.framework.sql.Database;
import com.zenbetra.epay.EpayService;
import com.zenbetra.epay.db.DatabaseHelper;

import entities.ChargeReponse;
import entities.LoginResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;

public class EpayRequestScheduler extends AbstractScheduler {

    Log log = LogFactory.getLog(EpayRequestScheduler.class);

    @SuppressWarnings("unchecked")
    @Override
    public void processSession(JobExecutionContext context)
            throws Exception {

        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        EpayService epayService = EpayService.getInstance();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        // Must run before any getConversionPrice call; after the first load it returns without
        // touching the database.
        helper.loadScratchCard();
        String sessionID = null;
        try {
            String sql = "select id,trans_id,username,card_code,card_seri,provider_code,game_id from epay_cards where status = 0";
            connection = AppServer.getConnection();
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                String transId = rs.getString(2);
                String username = rs.getString(3);
                String cardCode = rs.getString(4);
                String cardSeri = rs.getString(5);
                String provider = rs.getString(6);
                int gameId = rs.getInt(7);
                // Stored as the request payload, for example seri "123", code "456" and provider
                // "VMS" give "123:456::VMS".
                String card_data = cardSeri.trim() + ":" + cardCode.trim() + ":" + ":" + provider.trim();


                // Logs in once per row, so sessionID is overwritten on each pass.
                LoginResponse response = epayService.login();
                sessionID = response.getSessionid();
                if (!sessionID.equals("")) {

                    logMonitor(" Begin Session " + transId);
                    logMonitor(" Send request: username " + username + " " + card_data);
                    // Status 1 is committed before the remote charge, so a row whose charge throws
                    // no longer matches the status-0 query.
                    helper.updateSendRequest(connection, id, card_data, sessionID);
                    ChargeReponse chargeResponse = epayService.cardCharging(transId, sessionID, provider, cardSeri, cardCode, username);

                    int conversionPrice = 0;
                    int amount = 0;
                    // Only the string "1" counts as success. If the amount cannot be parsed it
                    // stays 0, and the conversion lookup is skipped.
                    if (chargeResponse.getStatus().equals("1")) {
                        try {
                            amount = Integer.valueOf(chargeResponse.getAmount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (amount != 0) {
                            // Example: amount 10000 for game 1 and provider "VMS", with the cached
                            // entry 10000 to 8000, gives a conversion price of 8000.
                            conversionPrice = helper.getConversionPrice(gameId, provider, amount);
                        }
                    }
                    // Status 2 is the state that EpayResponseScheduler selects for crediting.
                    helper.updateReceptionResponse(connection, id, chargeResponse.getMessage(), chargeResponse.getStatus(), amount, conversionPrice, 2);
                    logMonitor("Reciption response: " + chargeResponse.getStatus() + ": " + chargeResponse.getMessage());
                    logMonitor(" End Session: " + transId);
                } else {
                    logMonitor(" Error: " + response.getMessage());
                    // Records the login reply with both amounts set to 0. processResonse also
                    // selects status-3 rows.
                    helper.updateReceptionResponse(connection, id, response.getMessage(), response.getStatus(), 0, 0, 3);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            logMonitor(" Co loi xay ra " + e);
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmt);
            Database.closeObject(connection);
            if (sessionID != null) {
                epayService.logout(sessionID);
            }
        }
    }

    /**
     * Manual run; processSession never reads the context, so passing null works.
     */
    public static void main(String[] args) {
        EpayRequestScheduler scheduler = new EpayRequestScheduler();
        try {
            scheduler.processSession(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
