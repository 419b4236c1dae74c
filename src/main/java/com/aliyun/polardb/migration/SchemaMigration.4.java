package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Oracle schema migration to PolarDB tool
 * 将Oracle Schema迁移至PolarDB兼容Oracle
 */
public class SchemaMigration {
    // 日志器
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

    // 迁移统计
    private static final MigrationStats migrationStats = new MigrationStats();

    // 数据库类型常量
    public static final Integer DB_TYPE_ORACLE = 0;
    public static final Integer DB_TYPE_POLARDB = 1;
    /**
     * This field is static and is overwritten from the URL on every getSourceConnection call.
     * createStatementForConnection and ensureSourceConnection branch on its current value.
     */
    private static Integer sourceDbType = DB_TYPE_ORACLE; // 当前迁移源库的类型（初始假定为 Oracle，由 getSourceConnection 实测纠正）
    // Oracle 源库主版本号（0 表示未知，由 detectOracleMajorVersion 实测校正）
    private static int sourceOracleMajorVersion = 0;

    /**
     * 连接建立后记录「会话身份」日志：当前用户（USER / session_user）。
     * 用于在日志中明确显示本次迁移连接的源用户与目标用户，避免混淆。
     *   - 源库（Oracle）：USER + SESSION_USER
     *   - 目标库（PolarDB）：current_user + session_user
     */
    private static void logConnectionIdentity(Connection conn, String side, boolean oracle) {
        String sql =
            oracle
                ? "SELECT USER AS cur_user, SYS_CONTEXT('USERENV','DB_NAME') AS db_name, SYS_CONTEXT('USERENV','SESSION_USER') AS session_user FROM DUAL"
                : "SELECT current_database() AS db_name, current_user AS cur_user, session_user AS session_user, r.rolsuper, r.rolcreaterole, r.rolcreatedb, pg_get_userbyid(d.datdba) AS db_owner, version() AS server_version FROM pg_roles r, pg_database d WHERE r.rolname = current_user AND d.datname = current_database()";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                if (oracle) {
                    debugLogger.info("{} session identity: db_name={}, current_user={}, session_user={}", side, rs.getString("db_name"),
                        rs.getString("cur_user"), rs.getString("session_user"));
                }
                else {
                    debugLogger.info(
                        "{} session identity: database={}, current_user={}, session_user={}, rolsuper={}, rolcreaterole={}, rolcreatedb={}, database_owner={}",
                        side, rs.getString("db_name"), rs.getString("cur_user"), rs.getString("session_user"),
                        rs.getBoolean("rolsuper"), rs.getBoolean("rolcreaterole"), rs.getBoolean("rolcreatedb"),
                        rs.getString("db_owner"));
                    debugLogger.info("{} server version: {}", side, rs.getString("server_version"));
                }
            }
        } catch (Exception e) {
            debugLogger.warn("Failed to query {} session identity: {}", side, e.getMessage());
        }
    }

    /**
     * 探测 Oracle 主版本并写入 sourceOracleMajorVersion：
     * 先用 JDBC 元数据，失败时再查询 v$instance。
     */
    private static void detectOracleMajorVersion(Connection conn) {
        try {
            int major = conn.getMetaData().getDatabaseMajorVersion();
            // A metadata value of 0 or less is treated as unknown, and the v$instance query is
            // tried instead.
            if (major > 0) {
                sourceOracleMajorVersion = major;
                debugLogger.info("Detected Oracle major version via JDBC metadata: {}", major);
                return;
            }
        } catch (Exception e) {
            debugLogger.warn("Failed to detect Oracle version via JDBC metadata: {}", e.getMessage());
        }
        try (Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT version FROM v$instance")) {
            if (rs.next()) {
                String versionStr = rs.getString(1);
                if (versionStr != null) {
                    // The dot is escaped because split takes a regex. For example, "19.0.0.0.0"
                    // gives the head "19". A head that is not numeric throws
                    // NumberFormatException, which the catch below logs.
                    String head = versionStr.split("\\.")[0];
                    sourceOracleMajorVersion = Integer.parseInt(head);
                    debugLogger.info("Detected Oracle major version via v$instance: {} (full={})",
                        sourceOracleMajorVersion, versionStr);
                    return;
                }
            }
        } catch (Exception e) {
            debugLogger.warn("Failed to detect Oracle version via v$instance: {}", e.getMessage());
        }
        // Neither probe set a value, so sourceOracleMajorVersion is left as it was: 0 on the first
        // connect, or the version found on an earlier connect after a reconnect.
        debugLogger.warn("Oracle major version unknown, fallback to 12+ logic (use ORACLE_MAINTAINED column).");
    }

    /**
     * 获取源库连接（Oracle 或 PolarDB）
     */
    public static Connection getSourceConnection() throws Exception {
        String url = GlobalConfig.SOURCE_URL;
        String username = GlobalConfig.SOURCE_USERNAME;
        String password = GlobalConfig.SOURCE_PASSWORD;
        // This is a substring test on the URL. Any URL without "jdbc:oracle" is handled as
        // PolarDB, and a null URL throws NullPointerException.
        if (url.contains("jdbc:oracle")) {
            sourceDbType = DB_TYPE_ORACLE;
            return getOracleConnection(url, username, password);
        }
        else {
            sourceDbType = DB_TYPE_POLARDB;
            return getPolarDBConnection(url, username, password);
        }
    }

    /**
     * 验证源库连接是否可用；失效时重新建立连接。
     */
    private static Connection ensureSourceConnection(Connection sourceConn) throws Exception {
        try {
            // A null or already-closed connection skips the probe and falls through to reconnect.
            if (sourceConn != null && !sourceConn.isClosed()) {
                Statement testStmt = sourceConn.createStatement();
                // Objects.equals compares the boxed Integer constants by value rather than by
                // reference.
                if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
                    // Oracle needs FROM DUAL for a constant select, so the probe differs by source
                    // type.
                    testStmt.executeQuery("SELECT 1 FROM DUAL");
                }
                else {
                    testStmt.executeQuery("SELECT 1");
                }
                testStmt.close();
                return sourceConn;
            }
        } catch (Exception e) {
            debugLogger.warn("Source connection is no longer valid: {}. Reconnecting...", e.getMessage());
            try {
                // sourceConn cannot be null here, because the null check short-circuits before any
                // call that could throw.
                sourceConn.close();
            } catch (Exception ignored) {
            }
        }
        debugLogger.info("Re-establishing source connection...");
        // Reconnecting runs getSourceConnection again. That resets sourceDbType from the URL and,
        // for Oracle, runs version detection again.
        Connection newConn = getSourceConnection();
        debugLogger.info("Source connection re-established successfully.");
        return newConn;
    }

    /**
     * 获取PolarDB数据库连接
     */
    public static Connection getDestConnection() throws Exception {
        String url = GlobalConfig.DEST_URL;
        String username = GlobalConfig.DEST_USERNAME;
        String password = GlobalConfig.DEST_PASSWORD;

        return getPolarDBConnection(url, username, password);
    }

    /**
     * 获取PolarDB数据库连接（通用方法）
     */
    public static Connection getPolarDBConnection(String url, String username, String password) throws Exception {
        Connection conn = DriverManager.getConnection(url, username, password);

        // These two parameters must be set. A failure in initConnection aborts connection setup,
        // unlike the tolerant setting below. HashMap order means they may be applied in either
        // order.
        Map<String, String> parameters = new HashMap<String, String>() {
            {
                put("polar_enable_default_role", "on");
                put("polar_enable_system_privilege", "on");
            }
        };

        initConnection(conn, parameters);

        // 该参数可能不被当前实例识别，设置失败时仅告警，不影响连接建立
        setSessionParameterTolerant(conn, "polar_case_sensitive_for_columnref", "on");

        // 设置 search_path：包含所有非内部、非包命名空间的 schema
        String sql = "SELECT 'SET search_path = ' || string_agg(nspname, ', ') || ';' AS ddl_script\n" + "FROM pg_namespace \n" + "WHERE " + polarInternalSchemaExclusionSql("nspname") + "\n  AND nsppkgns = 0;\n";
        // The query returns one row holding a statement like "SET search_path = a, b;". If no
        // schema matches, string_agg returns NULL, so the whole concatenated string is NULL.
        cloneBetweenPolarDBConnections(conn, conn, sql);
        return conn;
    }

    /**
     * 获取Oracle数据库连接(通用方法)
     */
    public static Connection getOracleConnection(String url, String username, String password) throws Exception {
        // 验证用户名和密码不为空
        if (username == null || password == null) {
            throw new IllegalArgumentException("Username or password is null. Please check configuration.");
        }

        // 设置连接属性
        Properties props = new Properties();
        props.setProperty("user", username);
        props.setProperty("password", password);

        // 针对thin模式设置超时和保活参数
        if (url.contains("jdbc:oracle:thin")) {
            // 连接超时
            props.setProperty("oracle.net.CONNECT_TIMEOUT", "60000"); // 60秒连接超时
            // All read and socket timeouts are 0 (unlimited), so a long catalog query is never cut
            // off on the client side. Dead peers are found only through keepalive.
            props.setProperty("oracle.jdbc.ReadTimeout", "0"); // 不设读取超时
            props.setProperty("oracle.net.READ_TIMEOUT", "0");
            props.setProperty("oracle.jdbc.SocketTimeout", "0");

            // TCP保活设置
            props.setProperty("oracle.net.keepAlive", "true");
            props.setProperty("oracle.net.TCP_KEEPALIVE", "true"); // TCP保活
            // With 60 s idle, a 10 s interval and 10 probes, a silent peer is dropped about 60 +
            // 10 × 10 = 160 s after traffic stops, where the OS honours these settings.
            props.setProperty("oracle.net.TCP_KEEPIDLE", "60"); // TCP保活空闲时间
            props.setProperty("oracle.net.TCP_KEEPINTERVAL", "10"); // 保活间隔
            props.setProperty("oracle.net.TCP_KEEPCOUNT", "10"); // 无响应次数
            props.setProperty("oracle.jdbc.defaultRowPrefetch", "20"); // 默认预取行数
            props.setProperty("oracle.jdbc.maxCachedBufferSize", "1000000");
        }

        // 直接使用 OracleDriver 建立连接
        OracleDriver oracleDriver = new OracleDriver();
        // Under the JDBC Driver contract, connect returns null rather than throwing when the URL
        // is not one this driver accepts.
        Connection conn = oracleDriver.connect(url, props);
        if (conn == null) {
            throw new Exception("Oracle driver returned null connection for URL: " + url);
        }

        // 探测当前 Oracle 主版本
        detectOracleMajorVersion(conn);

        return conn;
    }

    /**
     * 创建语句
     */
    private static Statement createStatementForConnection(Connection conn) throws Exception {
        // This branches on the source type, not on the connection passed in. A destination
        // connection gets the Oracle settings whenever the source is Oracle.
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // Oracle使用前向只读游标
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Each round trip fetches 1000 rows, overriding the connection-level
            // defaultRowPrefetch of 20 set for thin URLs.
            stmt.setFetchSize(1000);
            return stmt;
        }
        else {
            // PolarDB和其他数据库使用普通Statement
            return conn.createStatement();
        }
    }

    /**
     * 检查异常是否由连接问题引起
     */
    private static boolean isConnectionClosedError(SQLException e) {
        String msg = e.getMessage();
        if (msg == null)
            return false;

        // Matching is on lowercased substrings of this exception's own message only. A null
        // message counts as not a connection error.
        return msg.toLowerCase().contains("closed connection") || msg.toLowerCase().contains("no more data to read from socket") || msg.toLowerCase().contains("connection reset") || msg.toLowerCase().contains("connection timed out") || msg.toLowerCase().contains("broken pipe") || msg.toLowerCase().contains("socket closed") || msg.toLowerCase().contains("invalid state") || msg.toLowerCase().contains("connection is closed");
    }

    /**
     * 初始化session
     */
    public static void initConnection(Connection conn, Map<String, String> parameters) throws Exception {
        Statement stmt = null;
        try {
            boolean autoCommit = conn.getAutoCommit();
            // The parameters are applied inside one transaction and committed together.
            // Auto-commit is put back only after a successful commit. If a statement fails, the
            // exception propagates with auto-commit still off.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // 应用指定的会话参数
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                String cmd;

                // CONTAINER is the only key sent unquoted. Every other value is wrapped in single
                // quotes as is.
                if (key.equals("CONTAINER")) {
                    // CONTAINER参数不加引号
                    cmd = String.format("ALTER SESSION SET %s=%s", key, value);
                }
                else {
                    // 其他参数加引号
                    cmd = String.format("ALTER SESSION SET %s='%s'", key, value);
                }

                debugLogger.debug(cmd);
                stmt.executeUpdate(cmd);
            }
            conn.commit();
            conn.setAutoCommit(autoCommit);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 容错地设置会话级参数（ALTER SESSION SET）：若当前实例不识别该参数，
     * 仅记录告警而不影响主流程。
     */
    private static void setSessionParameterTolerant(Connection conn, String key, String value) {
        // Any failure, not only an unrecognised parameter, is logged and swallowed, and the
        // connection stays usable.
        String cmd = String.format("ALTER SESSION SET %s='%s'", key, value);
        try (Statement stmt = conn.createStatement()) {
            debugLogger.debug(cmd);
            stmt.executeUpdate(cmd);
        } catch (Exception e) {
            debugLogger.warn("忽略会话参数设置失败（该版本可能不支持此参数）: " + cmd + " -> " + e.getMessage());
        }
    }

    /**
     * 按开关依次执行各迁移步骤
     */
    public static void worker(boolean createPolarBuiltinObjects, boolean createRoles, boolean createUsers, boolean grantSystemPrivileges, boolean grantObjectPrivileges, boolean grantRoles, boolean setDefaultRoles, boolean createProfiles, boolean grantSchemaUsage, boolean changeDbOwner, boolean changeObjectOwner, boolean migrateObjects, boolean migrateData, boolean renameSchema, boolean disableMigrateUser, boolean migrateContexts, boolean migrateMviewIndexes, boolean removeIndexSuffix) throws Exception {
        Connection sourceConn = null;
        Connection polarConn = null;
        Connection polarConn2 = null;

        // 重置统计信息
        migrationStats.reset();
        // Stats are reset before connecting, so the summary printed in finally covers only this
        // run, even when a step throws.
        logConnectionConfig();

        try {
            sourceConn = getSourceConnection();
            polarConn = getDestConnection();
            // Two destination connections are opened, and each step is handed one or both.
            polarConn2 = getDestConnection();

            // 连接建立后立即记录当前用户身份，明确看到源/目标连接对应的用户
            logConnectionIdentity(sourceConn, "Source", Objects.equals(sourceDbType, DB_TYPE_ORACLE));
            // The destination always uses the PolarDB query. The source uses it too when the
            // source is PolarDB.
            logConnectionIdentity(polarConn, "Destination", false);

            if (createPolarBuiltinObjects) {
                debugLogger.info("-----init polar builtin objects begin-----");
                ProgressPrinter.start("Create polar builtin objects");
                createPolarBuiltinObjects(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----init polar builtin objects end-----");
            }

            if (createRoles) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----create roles begin-----");
                ProgressPrinter.start("Create roles");
                createRoles(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----create roles end-----");
            }
            if (createUsers) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----create users begin-----");
                ProgressPrinter.start("Create users");
                createUsers(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----create users end-----");
            }
            if (grantSystemPrivileges) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----grant system privileges begin-----");
                ProgressPrinter.start("Grant system privileges");
                grantSystemPrivileges(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----grant system privileges end-----");
            }
            // Objects are migrated on polarConn2, as is data, while role and privilege steps use
            // polarConn.
            if (migrateObjects) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----migrate objects begin-----");
                ProgressPrinter.start("Migrate objects");
                migrateObjects(sourceConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----migrate objects end-----");
            }
            if (grantObjectPrivileges) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----grant object privileges begin-----");
                ProgressPrinter.start("Grant object privileges");
                grantObjectPrivileges(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----grant object privileges end-----");
            }
            if (grantRoles) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----grant role to user begin-----");
                ProgressPrinter.start("Grant roles");
                grantRoleToUser(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----grant role to user end-----");
            }
            if (setDefaultRoles) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----set default role begin-----");
                ProgressPrinter.start("Set default roles");
                setDefaultRole(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----set default role end-----");
            }
            if (createProfiles) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----create profiles begin-----");
                ProgressPrinter.start("Create profiles");
                createProfiles(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----create profiles end-----");
            }
            if (migrateData) {
                sourceConn = ensureSourceConnection(sourceConn);

                debugLogger.info("-----migrate data begin-----");
                ProgressPrinter.start("Migrate data");
                migrateData(sourceConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----migrate data end-----");
            }
            // From here on, steps up to migrateContexts read only the destination connections, so
            // the source is not revalidated.
            if (renameSchema) {
                debugLogger.info("-----rename schema begin-----");
                ProgressPrinter.start("Rename schema");
                renameSchemas(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----rename schema end-----");
            }
            if (grantSchemaUsage) {
                debugLogger.info("-----grant schema usage begin-----");
                ProgressPrinter.start("Grant schema usage");
                grantSchemaUsage(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----grant schema usage end-----");
            }
            if (changeDbOwner) {
                debugLogger.info("-----change db owner begin-----");
                ProgressPrinter.start("Change database owner");
                changeDbOwner(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----change db owner end-----");
            }
            if (changeObjectOwner) {
                debugLogger.info("-----change object owner begin-----");
                ProgressPrinter.start("Change object owner");
                changeObjectOwner(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----change object owner end-----");
            }
            if (disableMigrateUser) {
                debugLogger.info("-----disable migrate user begin-----");
                ProgressPrinter.start("Disable migrate user");
                disableMigrateUser(polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----disable migrate user end-----");
            }
            if (migrateContexts) {
                debugLogger.info("-----migrate contexts begin-----");
                ProgressPrinter.start("Migrate contexts");
                // This step and the two below use sourceConn without calling
                // ensureSourceConnection first.
                migrateContexts(sourceConn, polarConn);
                ProgressPrinter.finish();
                debugLogger.info("-----migrate contexts end-----");
            }
            if (migrateMviewIndexes) {
                debugLogger.info("-----migrate mview indexes begin-----");
                ProgressPrinter.start("Migrate materialized view indexes");
                migrateMviewIndexes(sourceConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----migrate mview indexes end-----");
            }

            if (removeIndexSuffix) {
                debugLogger.info("-----remove index suffix begin-----");
                ProgressPrinter.start("Remove index suffix");
                removeIndexSuffix(sourceConn, polarConn, polarConn2);
                ProgressPrinter.finish();
                debugLogger.info("-----remove index suffix end-----");
            }

        } finally {
            // 关闭连接
            if (sourceConn != null) {
                // Each close has its own try, so a failure closing one connection does not skip
                // the others. sourceConn holds the latest reconnected connection.
                try {
                    sourceConn.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing Oracle connection", e);
                }
            }
            if (polarConn != null) {
                try {
                    polarConn.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing PolarDB connection", e);
                }
            }
            if (polarConn2 != null) {
                try {
                    polarConn2.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing PolarDB connection2", e);
                }
            }
            // The summary is printed whether the steps finished or threw.
            printMigrationSummary();
        }
    }

}
