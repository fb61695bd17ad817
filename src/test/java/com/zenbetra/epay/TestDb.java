/*
 * Test helpers that rebuild the tables from schema.sql, queue card requests through DatabaseHelper
 * and run SQL on the connection named by the default.url setting. row returns the first result row
 * as text, which lets tests compare several columns in one string.
 */
package com.zenbetra.epay;

import com.galaxy.framework.server.util.AppServer;
import com.zenbetra.epay.db.DatabaseHelper;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The shipped schema.sql, laid anew in the database that the test app.properties names.
 */
public class TestDb {

    public static void reset() throws Exception {
        // The schema is read as UTF-8 from the test classpath.
        String schema = new String(TestDb.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection connection = AppServer.getConnection(); Statement statement = connection.createStatement()) {
            // Dropping first lets schema.sql create the tables again, however the previous test
            // left them.
            statement.execute("DROP TABLE IF EXISTS epay_cards, scratch_cards, sg_messages, sg_naptien");
            // Statements are split on every ';', so no statement in the schema may hold a ';'
            // inside a literal.
            for (String sql : schema.split(";")) {
                // The text after the last ';' is only whitespace and is skipped.
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
            // DatabaseHelper caches this table once per process, so every test lays the same rows.
            statement.execute("INSERT INTO scratch_cards VALUES (1,'VMS',10000,9000),(1,'VNP',20000,18000)");
        }
    }

    public static void queue(String username, String provider, String code, String serial) throws Exception {
        // Uses game 1 with System.nanoTime() as the id, so each call gets its own transaction id
        // such as "1_<nanos>".
        DatabaseHelper.getInstance().insertRequest(AppServer.getConnection(), 1, System.nanoTime(), username, provider, code, serial);
    }

    public static void update(String sql) throws Exception {
        try (Connection connection = AppServer.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The first row's columns, joined by spaces. */
    public static String row(String sql) throws Exception {
        try (Connection connection = AppServer.getConnection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            // The query must return a row, and with none the column reads below throw
            // SQLException.
            rs.next();
            List<String> columns = new ArrayList<String>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // SQL NULL comes back as null, which String.join writes as "null", as in "100
                // null".
                columns.add(rs.getString(i));
            }
            return String.join(" ", columns);
        }
    }
}
