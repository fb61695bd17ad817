/*
 * On each scheduled run, picks a random id in the range [0, AdmCounter) and sets that sg_messages
 * row back to status 0, but only if the row's type is 1. For example, AdmCounter 5 yields an id
 * from 0 to 4.
 */
package com.zenbetra.epay.scheduler;

import com.galaxy.framework.scheduler.AbstractScheduler;
import com.galaxy.framework.server.util.AppServer;
import com.galaxy.framework.sql.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Random;

import org.quartz.JobExecutionContext;

public class AdmScheduler extends AbstractScheduler {

    /**
     * Static, so all instances draw from one generator.
     */
    static Random ran = new Random();

    @SuppressWarnings("unchecked")
    @Override
    public void processSession(JobExecutionContext context)
            throws Exception {

        Connection connection = AppServer.getConnection();
        // AdmCounter must parse as an integer, and Random.nextInt throws unless the bound is
        // positive.
        int numberAdm = Integer.valueOf(AppServer.getParam("AdmCounter"));
        try {
            updateStatus(connection, ran.nextInt(numberAdm));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.setAutoCommit(false);
            Database.closeObject(connection);
        }
    }

    /**
     * Updates nothing when no row has this id with type 1. Exceptions are printed and not
     * rethrown.
     */
    private void updateStatus(Connection connection, int id) {
        PreparedStatement prepareStatement = null;
        try {
            String sql = " UPDATE sg_messages SET status = 0 WHERE type = 1 and id = ?";
            prepareStatement = connection.prepareStatement(sql);
            prepareStatement.setLong(1, id);
            prepareStatement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.closeObject(prepareStatement);
        }
    }
}
