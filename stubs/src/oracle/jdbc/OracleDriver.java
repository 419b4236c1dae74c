package oracle.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import standin.StandinDriver;

/**
 * Stand-in for Oracle's JDBC driver, for tests and stubs/run.sh only: it wins over ojdbc only when
 * it comes ahead of it on the classpath, and it is never in the jar users run. A URL
 * jdbc:oracle:thin:@DB opens the H2 database jdbc:h2:DB in Oracle mode (Oracle-only connection
 * properties ignored) and creates there, on first use, the data dictionary the tool queries
 * (standin-dictionary.sql). The connection reports V$INSTANCE.VERSION's head as its database major
 * version. main(url, user, password, script) loads a try's own SQL file.
 */
public class OracleDriver extends StandinDriver {

    private static final String PREFIX = "jdbc:oracle:thin:@";
    public OracleDriver() {
        super(PREFIX);
    }

    private static final String H2_OPTIONS = ";MODE=Oracle;NON_KEYWORDS=LIMIT,VALUE,TYPE,SESSION_USER";

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("user", args[1]);
        props.setProperty("password", args[2]);
        try (Connection c = new OracleDriver().connect(args[0], props); Statement st = c.createStatement()) {
            st.execute("RUNSCRIPT FROM '" + args[3].replace("'", "''") + "'");
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties h2Info = new Properties();
        h2Info.setProperty("user", info.getProperty("user"));
        h2Info.setProperty("password", info.getProperty("password"));
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + rest(url) + H2_OPTIONS, h2Info);
        try (Statement st = h2.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DBA_USERS'")) {
            rs.next();
            if (rs.getInt(1) == 0) {
                for (String sql : dictionary().split(";\\s*\n")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = call(h2, method, args);
                    if (method.getName().equals("getMetaData")) {
                        DatabaseMetaData md = (DatabaseMetaData) result;
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
                                (p, m, a) -> m.getName().equals("getDatabaseMajorVersion") ? majorVersion(h2) : call(md, m, a));
                    }
                    return result;
                });
    }

    private static int majorVersion(Connection h2) throws SQLException {
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT VERSION FROM \"V$INSTANCE\"")) {
            // With no V$INSTANCE row this returns 0, and any other value comes from whatever the
            // test stored there; Oracle's own driver reports the version of the server it is
            // connected to.
            return rs.next() ? Integer.parseInt(rs.getString(1).split("\\.")[0]) : 0;
        }
    }

    private static String dictionary() throws SQLException {
        try (InputStream in = OracleDriver.class.getResourceAsStream("standin-dictionary.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SQLException("cannot read the stand-in dictionary", e);
        }
    }

    /** DBMS_METADATA.GET_DDL(type, name): the held DDL of the object of that type and name. */
    public static String getDdl(Connection c, String type, String name) throws SQLException {
        return getDdl(c, type, name, null);
    }

    /** DBMS_METADATA.GET_DDL(type, name, owner); type uses '_' for ' ' as Oracle's does. */
    public static String getDdl(Connection c, String type, String name, String owner) throws SQLException {
        // A null owner matches every owner and the first row found wins, whereas Oracle's GET_DDL
        // without a schema looks only in the current user's schema.
        try (PreparedStatement ps = c.prepareStatement("SELECT DDL FROM STANDIN_DDL WHERE REPLACE(OBJECT_TYPE, ' ', '_') = ?"
                + " AND OBJECT_NAME = ? AND (? IS NULL OR OWNER = ?)")) {
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, owner);
            ps.setString(4, owner);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        }
        throw new SQLException("ORA-31603: object \"" + name + "\" of type " + type + " not found in schema \""
                + owner + "\"", "99999", 31603);
    }

    /** SYS_CONTEXT('USERENV', DB_NAME | SESSION_USER). */
    public static String sysContext(Connection c, String namespace, String parameter) throws SQLException {
        if ("DB_NAME".equalsIgnoreCase(parameter)) {
            return c.getCatalog();
        }
        // The namespace is ignored and any other parameter gives null here, whereas Oracle's
        // SYS_CONTEXT reads the namespace and raises an error for an unknown USERENV parameter.
        return "SESSION_USER".equalsIgnoreCase(parameter) ? c.getMetaData().getUserName() : null;
    }
}
