/*
 * Stand-in for the missing com.galaxy.framework library: only the members this project calls.
 */
package com.galaxy.framework.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Settings from app.properties on the classpath; a database named NAME is the JDBC URL in NAME.url.
 */
public class AppServer {

    private static final Properties params = new Properties();

    static {
        try (InputStream in = AppServer.class.getResourceAsStream("/app.properties")) {
            params.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getParam(String name) {
        return params.getProperty(name);
    }

    public static Connection getConnection() throws SQLException {
        return getConnection("default");
    }

    public static Connection getConnection(String name) throws SQLException {
        return DriverManager.getConnection(getParam(name + ".url"));
    }
}
