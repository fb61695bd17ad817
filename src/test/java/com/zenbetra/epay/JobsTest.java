/*
 * Runs the program's Quartz jobs against a fresh database and checks their effects. runJobsOnce
 * starts the scheduler, waits until each trigger has fired, shuts down once the runs are done and
 * reports the job classes that ran. The other tests set up rows first and then check them: message
 * rows reset by AdmScheduler, and charged cards credited to sg_naptien, with each username sent as
 * a line to a listener on port 9300. When nothing listens there, the rows must stay as they were.
 */
package com.zenbetra.epay;

import static com.zenbetra.epay.TestDb.row;
import static com.zenbetra.epay.TestDb.update;
import static org.junit.Assert.assertEquals;

import com.galaxy.framework.scheduler.DefaultSchedulerManager;
import com.zenbetra.epay.scheduler.AdmScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class JobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty tables plus the fixed scratch_cards rows.
        TestDb.reset();
    }

    /**
     * Starts the program's scheduler, lets every trigger fire once, waits for those runs to end and
     * returns the classes of the jobs it ran.
     */
    private String runJobsOnce() throws Exception {
        new DefaultSchedulerManager().run();
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        Set<String> jobs = new TreeSet<String>();
        for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
            // Polls each trigger at most 200 times, 50 ms apart, so the wait is up to 10 seconds
            // per trigger for its first firing.
            for (int wait = 0; scheduler.getTrigger(key).getPreviousFireTime() == null && wait < 200; wait++) {
                Thread.sleep(50);
            }
            // A trigger that never fired is left out, so the job it runs is missing from the
            // returned list.
            if (scheduler.getTrigger(key).getPreviousFireTime() != null) {
                jobs.add(scheduler.getJobDetail(scheduler.getTrigger(key).getJobKey()).getJobClass().getSimpleName());
            }
        }
        // Passing true waits for jobs that are still running, so later database reads see their
        // writes.
        scheduler.shutdown(true);
        // The TreeSet sorts the class names, so the string does not depend on which trigger fired
        // first.
        return jobs.toString();
    }

    @Test
    public void mainRunsTheJobsOfTheJobFile() throws Exception {
        assertEquals("[AdmScheduler, EpayRequestScheduler, EpayResponseScheduler]", runJobsOnce());
    }

    @Test
    public void admSchedulerResetsOnlyTheTypeOneMessageItPicks() throws Exception {
        // AdmCounter is 1 in the test settings, so the picked id is 0.
        update("INSERT INTO sg_messages VALUES (0,2,1),(1,1,1)");
        // AdmScheduler is run directly with no job context.
        new AdmScheduler().processSession(null);
        // The first run leaves id 0 at status 1 because its type is 2, and id 1 is not the picked
        // id.
        assertEquals("1 1", row("select status, (select status from sg_messages where id=1) from sg_messages where id=0"));
        // With id 0 now type 1, the second run resets its status to 0 and still leaves id 1 alone.
        update("UPDATE sg_messages SET type = 1 WHERE id = 0");
        new AdmScheduler().processSession(null);
        assertEquals("0 1", row("select status, (select status from sg_messages where id=1) from sg_messages where id=0"));
    }

    private void chargedCards() throws Exception {
        // Two cards already charged, at status 2 with conversion prices 9000 and 18000, and only
        // alice has a balance row.
        update("INSERT INTO epay_cards(trans_id,username,provider_code,card_code,card_seri,game_id,status,conversion_price)"
                + " VALUES ('1_1','alice','VMS','C1','S1',1,2,9000),('1_2','bob','VNP','C2','S2',1,2,18000)");
        update("INSERT INTO sg_naptien VALUES ('alice',100)");
    }

    @Test
    public void responseJobCreditsAndNotifiesTheGameServer() throws Exception {
        chargedCards();
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        try (ServerSocket listener = new ServerSocket(9300)) {
            // Each connection gives one line, and the loop ends when closing the listener at the
            // end of the try makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = listener.accept()) {
                            received.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            runJobsOnce();
        }
        // Alice's 100 plus her 9000 gives 9100, and bob, who had no row, ends with 18000.
        assertEquals("9100 18000", row("select dmoney2, (select dmoney2 from sg_naptien where username='bob') from sg_naptien where username='alice'"));
        // A set is compared because the order of the connections is not fixed.
        assertEquals("[alice, bob]", new TreeSet<String>(received).toString());
        assertEquals("4 4", row("select min(status), max(status) from epay_cards"));
    }

    @Test
    public void responseJobLeavesTheRowWhenTheGameServerIsDown() throws Exception {
        chargedCards();
        runJobsOnce();
        // With no listener on the port, both cards stay at status 2, alice keeps 100 and bob gets
        // no row, which row reads as null.
        assertEquals("2 2", row("select min(status), max(status) from epay_cards"));
        assertEquals("100 null", row("select dmoney2, (select dmoney2 from sg_naptien where username='bob') from sg_naptien where username='alice'"));
    }
}
