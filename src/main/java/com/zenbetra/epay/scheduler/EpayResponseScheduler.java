/*
 * Credits the converted amount for one game's rows at status 2. The job data supplies the target
 * database name, the credit SQL, a notify host and port, and the game id. For each row, napDina
 * runs the credit SQL in its own transaction on that database, inserts an sg_naptien row when no
 * row was updated, sends the username over a TCP socket and commits. The epay_cards row then moves
 * to status 4 on the default connection.
 */
package com.zenbetra.epay.scheduler;

import com.galaxy.framework.scheduler.AbstractScheduler;
import com.galaxy.framework.server.util.AppServer;
import com.galaxy.framework.sql.Database;
import com.zenbetra.epay.db.DatabaseHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.axis.utils.StringUtils;
import org.quartz.JobExecutionContext;

public class EpayResponseScheduler extends AbstractScheduler {

    /**
     * These are filled at the start of each processSession call and read by napDina and
     * callNapSuccess, so those methods depend on processSession having run first.
     */
    String db;
    String creditSql;
    String port;
    String host;
    String gameId;

    @SuppressWarnings("unchecked")
    @Override
    public void processSession(JobExecutionContext context)
            throws Exception {

        // Each key must be present in the job data map; the values are used as raw strings.
        db = (String) context.getJobDetail().getJobDataMap().get("DB");
        creditSql = (String) context.getJobDetail().getJobDataMap().get("SQL");
        port = (String) context.getJobDetail().getJobDataMap().get("PORT");
        host = (String) context.getJobDetail().getJobDataMap().get("HOST");
        gameId = (String) context.getJobDetail().getJobDataMap().get("GAMEID");

        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DatabaseHelper helper = DatabaseHelper.getInstance();
        try {
            String sql = "select id,username,conversion_price from epay_cards where status = 2 and game_id = " + gameId;
            connection = AppServer.getConnection();
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                String username = rs.getString(2);
                int price = rs.getInt(3);
                logMonitor("Nap tien " + price + "cho tai khoan " + username + " bat dau");
                // napDina returns an empty string when it finishes and throws otherwise, so a
                // failed credit leaves the loop through the outer catch rather than through the
                // continue below.
                String error = napDina(username, price);
                if (!StringUtils.isEmpty(error)) {
                    logMonitor("Có lỗi xảy ra khi Nap tien " + price + "cho tai khoan " + username + "\n" + error);
                    continue;
                }
                // Status 4 marks the row as credited, so later runs no longer select it.
                helper.updateTransactionSuccess(connection, id, 4);
                logMonitor("Nap tien " + price + "cho tai khoan " + username + " xong.");

            }
        } catch (Exception e) {
            logMonitor(" Co loi xay ra " + e);
        } finally {
            Database.closeObject(rs);
            Database.closeObject(pstmt);
            Database.closeObject(connection);
        }
    }

    /**
     * Uses the caller's connection, so the insert belongs to the same uncommitted transaction as
     * the credit update.
     */
    private void insertDina(Connection connection, String username, int dina) throws Exception {

        PreparedStatement prepareStatement = null;
        try {
            String sql = " insert sg_naptien(username,dmoney2) values(?,?)";
            prepareStatement = connection.prepareStatement(sql);
            prepareStatement.setString(1, username);
            prepareStatement.setInt(2, dina);
            prepareStatement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            Database.closeObject(prepareStatement);
        }
    }

    /**
     * Opens a new socket for each credit and writes the username followed by CRLF. No reply is
     * read. Integer.valueOf throws NumberFormatException if the port is not numeric.
     */
    private void callNapSuccess(String username) throws NumberFormatException, UnknownHostException, IOException {
        Socket theSocket = new Socket(host, Integer.valueOf(port));
        try {
            BufferedWriter bufferedWriter
                    = new BufferedWriter(
                            new OutputStreamWriter(theSocket.getOutputStream()));

            bufferedWriter.write(username + "\r\n");
            bufferedWriter.flush();
            bufferedWriter.close();
        } finally {
            theSocket.close();
        }
    }

    /**
     * creditSql must take exactly two parameters, in this order: the amount first and the username
     * second.
     */
    public String napDina(String username, int dina)
            throws Exception {
        PreparedStatement prepareStatement = null;
        Connection connection = null;
        try {
            connection = AppServer.getConnection(db);
            // The credit is committed only after the game server was told, so a failed notify
            // leaves the balance as it was for the next run.
            connection.setAutoCommit(false);
            prepareStatement = connection.prepareStatement(creditSql);
            prepareStatement.setInt(1, dina);
            prepareStatement.setString(2, username);


            int rows = prepareStatement.executeUpdate();
            // Zero updated rows means no existing balance row for this user, so insertDina creates
            // one that holds the amount.
            if (rows == 0) {
                insertDina(connection, username, dina);
            }
            callNapSuccess(username);
            connection.commit();

        } catch (Exception e) {
            e.printStackTrace();
            // The cause is printed, and callers only receive a new Exception with the message
            // "VB000".
            throw new Exception("VB000");
        } finally {
            Database.closeObject(prepareStatement);
            Database.closeObject(connection);
        }
        return "";
    }
}
