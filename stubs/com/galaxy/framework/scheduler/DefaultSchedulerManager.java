/*
 * Stand-in for the missing com.galaxy.framework library: only the member this project calls.
 */
package com.galaxy.framework.scheduler;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class DefaultSchedulerManager {

    /**
     * Starts the Quartz scheduler set up by quartz.properties, whose plugin loads the jobs in
     * quartz_data.xml, and returns; the scheduler's threads keep the program running.
     */
    public void run() throws SchedulerException {
        StdSchedulerFactory.getDefaultScheduler().start();
    }
}
