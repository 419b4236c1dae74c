package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** What the two stand-in JDBC drivers in stubs/ share: their URL prefix and calls through a proxy. */
public abstract class StandinDriver implements Driver {

    private final String prefix;

    protected StandinDriver(String prefix) {
        this.prefix = prefix;
    }

    /** The URL after the prefix. */
    protected String rest(String url) {
        return url.substring(prefix.length());
    }

    /** Calls method on target, rethrowing what the method threw. */
    protected static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Always empty here, with the version fixed at 1.0, whereas the PostgreSQL driver lists
        // its connection properties and reports its own version.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
