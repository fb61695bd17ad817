/*
 * Stand-in for the missing com.galaxy.framework library: only the members this project calls.
 */
package com.galaxy.framework.scheduler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job that hands its context to processSession.
 */
public abstract class AbstractScheduler implements Job {

    private final Log monitor = LogFactory.getLog(getClass());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logMonitor("Run " + context.getJobDetail().getKey());
        try {
            processSession(context);
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    public abstract void processSession(JobExecutionContext context) throws Exception;

    protected void logMonitor(String message) {
        monitor.info(message);
    }
}
