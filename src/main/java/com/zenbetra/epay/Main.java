/*
 * Entry point that creates a DefaultSchedulerManager and hands control to its run method.
 */
package com.zenbetra.epay;

import com.galaxy.framework.scheduler.DefaultSchedulerManager;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        DefaultSchedulerManager manager = new DefaultSchedulerManager();
        manager.run();
    }
}
