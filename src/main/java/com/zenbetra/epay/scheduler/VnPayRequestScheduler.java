/*
 * Works like EpayRequestScheduler but charges through CardService.useCard, with no login or
 * logout. The session id is the current time in milliseconds, the provider code is mapped to an
 * issuer name, and every reply is stored at status 2. This class has no status-3 path.
 */
package com.zenbetra.epay.scheduler;

import com.galaxy.framework.scheduler.AbstractScheduler;
import com.galaxy.framework.server.util.AppServer;
import com.galaxy.framework.sql.Database;
import com.zenbetra.epay.db.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionContext;

import vn.vcard.cardservice.CardService;

public class VnPayRequestScheduler extends AbstractScheduler {

    Log log = LogFactory.getLog(VnPayRequestScheduler.class);

    @SuppressWarnings("unchecked")
    @Override
    public void processSession(JobExecutionContext context)
            throws Exception {

        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DatabaseHelper helper = DatabaseHelper.getInstance();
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
                String card_data = cardSeri.trim() + ":" + cardCode.trim() + ":" + ":" + provider.trim();



                // The millisecond timestamp is never an empty string, so the check below always
                // passes.
                sessionID = System.currentTimeMillis() + "";
                if (!sessionID.equals("")) {

                    logMonitor(" Begin Session " + transId);
                    logMonitor(" Send request: username " + username + " " + card_data);
                    helper.updateSendRequest(connection, id, card_data, sessionID);
                    // "VMS" maps to "MOBI" and "VNP" maps to "VINA"; any other provider is sent
                    // with an empty issuer.
                    String issuer = "";
                    if (provider.trim().equals("VMS")) {
                        issuer = "MOBI";
                    }
                    if (provider.trim().equals("VNP")) {
                        issuer = "VINA";
                    }
                    // Only transId, issuer and cardCode are sent; the serial appears only in the
                    // stored request data.
                    CardService.PaymentResult result = CardService.getInstance().useCard(transId, issuer, cardCode);

                    int conversionPrice = 0;
                    int amount = 0;
                    // Status 1 means success, and money must parse as an integer. Example: money
                    // "20000" with a cached entry 20000 to 16000 for this game and provider stores
                    // 16000.
                    if (result.status == 1) {
                        try {
                            amount = Integer.valueOf(result.money);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (amount != 0) {
                            conversionPrice = helper.getConversionPrice(gameId, provider, amount);
                        }
                    }
                    // The numeric status is turned into text for the response_status column.
                    helper.updateReceptionResponse(connection, id, result.description, result.status + "", amount, conversionPrice, 2);
                    logMonitor("Reciption response: " + result.status + ": " + result.description);
                    logMonitor(" End Session: " + transId);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            logMonitor(" Co loi xay ra " + e);
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmt);
            Database.closeObject(connection);
        }
    }

    /**
     * Manual run; processSession never reads the context, so null is accepted.
     */
    public static void main(String[] args) {
        VnPayRequestScheduler scheduler = new VnPayRequestScheduler();
        try {
            scheduler.processSession(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
