/*
 * Loading this class registers a PolarDriver with DriverManager, and each connection is a proxy
 * passing calls to the PostgreSQL one. Only execute methods on statements from createStatement get
 * their SQL rewritten. The three patterns apply in order, so ALTER SESSION SET polar_x = 1 ends as
 * SET polar.x = 1.
 */
package standin;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PolarDB JDBC driver (tests and stubs/run.sh only). A URL
 * jdbc:polardb-standin://host:port/db opens jdbc:postgresql://host:port/db through the PostgreSQL
 * driver; only these statements change on their way: ALTER SESSION SET name='value' becomes SET,
 * PolarDB-only settings polar_x become placeholder settings polar.x, and SET search_path keeps
 * sys, pg_catalog at its front, as PolarDB always searches its sys.
 */
public class PolarDriver extends StandinDriver {

    static final String PREFIX = "jdbc:polardb-standin:";
    private static final Pattern ALTER_SESSION = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(.*)");
    private static final Pattern POLAR_SETTING = Pattern.compile("(?is)\\s*SET\\s+polar_(\\w+)(.*)");
    private static final Pattern SEARCH_PATH = Pattern.compile("(?is)\\s*SET\\s+search_path\\s*(?:=|\\s+TO)\\s*(.*)");

    private final org.postgresql.Driver postgres = new org.postgresql.Driver();

    public PolarDriver() {
        super(PREFIX);
    }

    static {
        try {
            DriverManager.registerDriver(new PolarDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static String rewrite(String sql) {
        String s = sql;
        Matcher m = ALTER_SESSION.matcher(s);
        if (m.matches()) {
            s = "SET " + m.group(1) + " = " + m.group(2);
        }
        m = POLAR_SETTING.matcher(s);
        if (m.matches()) {
            s = "SET polar." + m.group(1) + m.group(2);
        }
        m = SEARCH_PATH.matcher(s);
        if (m.matches()) {
            s = "SET search_path = sys, pg_catalog, " + m.group(1);
        }
        return s;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection real = postgres.connect("jdbc:postgresql:" + rest(url), info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = call(real, method, args);
                    if (result instanceof Statement && method.getName().equals("createStatement")) {
                        Statement st = (Statement) result;
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
                                (p, m, a) -> {
                                    if (a != null && a.length > 0 && a[0] instanceof String && m.getName().startsWith("execute")) {
                                        a[0] = rewrite((String) a[0]);
                                    }
                                    return call(st, m, a);
                                });
                    }
                    return result;
                });
    }
}
