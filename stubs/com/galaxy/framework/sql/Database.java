/*
 * Stand-in for the missing com.galaxy.framework library: only the member this project calls.
 */
package com.galaxy.framework.sql;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Database {

    private static final Log log = LogFactory.getLog(Database.class);

    /**
     * Closes a ResultSet, a statement or a Connection; null is skipped and a failure is only logged.
     */
    public static void closeObject(AutoCloseable object) {
        if (object == null) {
            return;
        }
        try {
            object.close();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
