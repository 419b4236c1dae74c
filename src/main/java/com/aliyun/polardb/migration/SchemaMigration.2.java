package com.aliyun.polardb.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {

    private final static Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    private final static Logger successLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".success");
    private final static Logger errorLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".error");

    /**
     * These counters are shared by every call in the JVM, since the field and the log methods are
     * static.
     */
    private static final MigrationStats migrationStats = new MigrationStats();

    private static class ErrorCategory {
        final String name;
        final String reason;
        final String suggestion;

        ErrorCategory(String name, String reason, String suggestion) {
            this.name = name;
            this.reason = reason;
            this.suggestion = suggestion;
        }
    }

    /**
     * Rules are checked in order and the first hit wins. Both inputs are lower-cased with
     * Locale.ROOT, and null inputs become empty strings, which yields "其他错误".
     */
    private static ErrorCategory classifyError(String sql, String errorMessage) {
        String s = sql == null ? "" : sql;
        String e = errorMessage == null ? "" : errorMessage;
        String sl = s.toLowerCase(Locale.ROOT);
        String el = e.toLowerCase(Locale.ROOT);

        if (el.contains("already exists")) {
            return new ErrorCategory(
                    "目标对象已存在",
                    "目标端已有同名 role/user/schema/object，常见于重复执行迁移。",
                    "重复迁移通常可忽略；新版会在 CREATE ROLE/USER 前检查并跳过已存在账号。"
            );
        }
        if (el.contains("role \"public\" does not exist")
                || el.contains("role \"connect\" does not exist")
                || el.contains("role \"resource\" does not exist")
                || el.contains("role \"dba\" does not exist")) {
            return new ErrorCategory(
                    "内置角色或 PUBLIC 用户缺失",
                    "目标端尚未执行 --create-polar-builtin-objects，Oracle 兼容内置角色或 PUBLIC owner 不存在。",
                    "先执行 --create-polar-builtin-objects 后重跑失败步骤。"
            );
        }
        // String.matches must cover the whole string, and without DOTALL the ".*" parts stop at
        // line breaks. A message spanning several lines therefore falls through to later checks.
        // The specific built-in role names are tested first so they are not caught by this generic
        // rule.
        if (el.matches(".*role \".*\" does not exist.*")) {
            return new ErrorCategory(
                    "授权目标角色缺失",
                    "GRANT/ALTER OWNER 引用了目标端不存在的角色或用户，通常是未先执行建用户/建角色步骤或源端角色被过滤。",
                    "确认已执行 --create-roles、--create-users 和 --create-polar-builtin-objects，必要时检查黑名单配置。"
            );
        }
        // Oracle recycle bin objects ("BIN$..." names) belong to dropped tables and are not migrated.
        if (sl.contains("\"bin$") || sl.contains(".bin$") || sl.contains(" bin$")) {
            return new ErrorCategory(
                    "Oracle 回收站对象未迁移",
                    "源端权限包含 Oracle recycle bin 的 BIN$ 对象，DTS/本工具通常不会迁移这些回收站对象。",
                    "在源端清理 recycle bin，或忽略/过滤这些对象权限后重跑授权步骤。"
            );
        }
        // This runs after the role and recycle-bin checks, so those cases never land here.
        // Matching on "type" or "schema" is a plain substring test.
        if (el.contains("does not exist") && (el.contains("relation") || el.contains("function")
                || el.contains("procedure") || el.contains("type") || el.contains("schema"))) {
            return new ErrorCategory(
                    "依赖对象不存在",
                    "目标端缺少被授权或变更 owner 的对象，可能是 DTS 未迁移、对象迁移失败或迁移步骤顺序不完整。",
                    "先确认表/视图/函数/包等对象已在目标端存在，再重跑对应授权或 owner 步骤。"
            );
        }
        if (el.contains("lock timeout") || el.contains("canceling statement due to statement timeout")) {
            return new ErrorCategory(
                    "锁等待或语句超时",
                    "目标端对象被其他会话占用，或单条 DDL/DML 执行超过超时设置。",
                    "释放目标端锁后重跑；必要时调大 statement_timeout。"
            );
        }
        if (el.contains("permission denied") || el.contains("must be owner")
                || el.contains("must be superuser") || el.contains("must be member of role")
                || el.contains("insufficient privileges")) {
            return new ErrorCategory(
                    "权限不足",
                    "目标端迁移账号缺少执行该 DDL/授权/owner 变更所需权限。",
                    "使用高权限账号执行，或先补齐迁移账号所需管理权限。"
            );
        }
        if (el.contains("syntax error")) {
            return new ErrorCategory(
                    "SQL 语法不兼容",
                    "Oracle DDL 或权限语句中包含目标端暂不兼容的语法。",
                    "查看 error_sql 日志中的具体 SQL，按目标端语法手工改写后执行。"
            );
        }
        if (el.contains("no more data to read from socket") || el.contains("connection reset")
                || el.contains("connection timed out") || el.contains("broken pipe")
                || el.contains("connection is closed")) {
            return new ErrorCategory(
                    "数据库连接中断",
                    "源端或目标端连接在执行过程中断。",
                    "检查网络和数据库连接稳定性后重跑失败步骤。"
            );
        }
        return new ErrorCategory(
                "其他错误",
                "暂未命中内置分类规则。",
                "查看 error_sql 日志中的 SQL 和数据库原始错误信息定位。"
        );
    }

    private static String oneLine(String text) {
        if (text == null) {
            return "";
        }
        // This collapses all whitespace runs to one space so each failure stays on a single debug
        // line.
        return text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String abbreviate(String text, int maxLen) {
        if (text != null && text.length() > maxLen) {
            // The result is exactly maxLen characters. With 500, that is 497 characters plus
            // "...". maxLen must be at least 3. A null input is returned unchanged.
            return text.substring(0, maxLen - 3) + "...";
        }
        return text;
    }

    private static void logExecutionSuccess(String sql) {
        successLogger.info("{}", sql);
        migrationStats.recordSuccess();
    }

    private static void logExecutionSkip(String message) {
        debugLogger.debug(message);
        migrationStats.recordSkip();
    }

    private static void logExecutionError(String sql, String errorMessage) {
        errorLogger.error("{}\n{}", sql, errorMessage);
        logFailureToDebug(sql, errorMessage);
        migrationStats.recordError(sql, errorMessage);
    }

    /**
     * Like {@link #logExecutionError} but logs the failure at {@code info} level on the error logger.
     * The failure is still recorded in the migration statistics.
     */
    private static void logExecutionErrorInfo(String sql, String errorMessage) {
        errorLogger.info("{}\nERROR: {}", sql, errorMessage);
        logFailureToDebug(sql, errorMessage);
        migrationStats.recordError(sql, errorMessage);
    }

    private static void logFailureToDebug(String sql, String errorMessage) {
        // Both the SQL and the error are capped at 500 characters here. The error logger still
        // gets the full text.
        debugLogger.debug("FAILED SQL: {} | ERROR: {}", abbreviate(oneLine(sql), 500), abbreviate(oneLine(errorMessage), 500));
    }

    /**
     * True when the error reports a missing object ("... does not exist"), except when the missing
     * thing is a schema.
     */
    static boolean isPendingRegrantCandidate(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        String elc = errorMessage.toLowerCase(Locale.ROOT);
        if (!elc.contains("does not exist")) {
            return false;
        }
        // "schema X does not exist" is a schema-level condition, not an object identity we can re-apply.
        if (elc.matches(".*schema \"[^\"]*\" does not exist.*")) {
            return false;
        }
        return true;
    }

    /**
     * An "already exists" error from a DBMS_AQADM.CREATE_QUEUE call is treated as benign; any other
     * already-exists error is not.
     */
    static boolean isBenignQueueAlreadyExists(String ddl, String errorMessage) {
        if (ddl == null || errorMessage == null) {
            return false;
        }
        String dl = ddl.toLowerCase(Locale.ROOT);
        // The opening parenthesis keeps dbms_aqadm.create_queue_table( from matching, so only
        // CREATE_QUEUE calls qualify.
        if (!dl.contains("dbms_aqadm.create_queue(")) {
            return false;
        }
        if (!errorMessage.toLowerCase(Locale.ROOT).contains("already exists")) {
            return false;
        }
        return true;
    }

    static boolean isCreateQueueTableDdl(String ddl) {
        if (ddl == null) {
            return false;
        }
        return ddl.toLowerCase(Locale.ROOT).contains("dbms_aqadm.create_queue_table");
    }

    static String parseQueueTableName(String ddl) {
        if (ddl == null) {
            return null;
        }
        Matcher m = Pattern
                .compile("queue_table\\s*=>\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher(ddl);
        return m.find() ? m.group(1).trim() : null;
    }

    static String parseQueuePayloadType(String ddl) {
        if (ddl == null) {
            return null;
        }
        Matcher m = Pattern
                .compile("queue_payload_type\\s*=>\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher(ddl);
        return m.find() ? m.group(1).trim() : null;
    }

    // Quote a (possibly schema-qualified) name component-by-component for splicing into SQL text.
    static String quoteQualifiedIdent(String qualified) {
        // The limit of 2 splits only at the first dot. For example, "a.b.c" becomes "a"."b.c".
        // Embedded double quotes are doubled. A null argument throws NullPointerException.
        String[] parts = qualified.split("\\.", 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('"').append(parts[i].replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    /**
     * Before CREATE_QUEUE_TABLE runs, checks whether a table with the queue table's name already exists on
     * the target.
     *  - Not registered in sys.pg_queue_table: verify it holds no rows, then drop it so CREATE_QUEUE_TABLE
     *    can recreate it.
     *  - Already registered: skip only if its payload type matches the requested one, otherwise fail.
     * Returns true to skip executing the DDL; false to execute it.
     * Any unsafe condition throws SQLException.
     */
    static boolean prepareExistingQueueTableShouldSkip(Statement polarStmt, String ddl) throws Exception {
        String qtName = parseQueueTableName(ddl);
        if (qtName == null) {
            return false;
        }
        Connection conn = polarStmt.getConnection();
        Long oid = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT to_regclass(?)::oid")) {
            ps.setString(1, qtName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long v = rs.getLong(1);
                    // to_regclass yields NULL for an unknown name, and 0 is treated the same way.
                    // Either result means no table exists.
                    if (!rs.wasNull() && v != 0L) {
                        oid = v;
                    }
                }
            }
        }
        if (oid == null) {
            return false; // nothing exists -> normal create
        }
        boolean registered = false;
        try (PreparedStatement ps = conn
                .prepareStatement("SELECT EXISTS(SELECT 1 FROM sys.pg_queue_table WHERE qtoid = ?)")) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    registered = rs.getBoolean(1);
                }
            }
        }
        // The registered check comes before the emptiness check. As a result, a registered queue
        // table is never dropped, whatever it holds.
        if (registered) {
            if (registeredQueueTablePayloadMatches(conn, oid, ddl)) {
                return true; // complete queue table with matching payload -> idempotent skip
            }
            throw new SQLException("cannot migrate queue table " + qtName
                    + ": it is already registered on target as an AQ queue table but with a different payload"
                    + " type than requested; refusing to drop/alter a registered queue table. Inspect it manually,"
                    + " then rerun.");
        }
        // Table exists but is not registered as a queue table: drop it only if it is empty.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT EXISTS(SELECT 1 FROM " + quoteQualifiedIdent(qtName) + ")")) {
            // A SELECT EXISTS query always returns exactly one row.
            rs.next();
            if (rs.getBoolean(1)) {
                throw new SQLException("cannot migrate queue table " + qtName
                        + ": a base table with the same name already exists on target and contains data; refusing"
                        + " to drop it. Inspect and remove it manually, then rerun.");
            }
        }
        // This point is reached only for an unregistered, empty table. DROP runs on polarStmt, the
        // caller's statement, while the probes above use separate statements on the same
        // connection.
        polarStmt.executeUpdate("DROP TABLE " + quoteQualifiedIdent(qtName));
        return false;
    }

    /**
     * True when the existing registered queue table's payload type equals the requested one. Resolves the
     * table's registered qtobjecttype (oid) via sys.pg_queue_table and compares it to the oid of the payload
     * type: built-in RAW maps to bytea; user-defined types resolve via to_regtype.
     */
    static boolean registeredQueueTablePayloadMatches(Connection conn, long qtoid, String ddl)
            throws Exception {
        String payload = parseQueuePayloadType(ddl);
        if (payload == null) {
            // A missing payload type returns false, which makes the caller throw instead of
            // skipping.
            return false; // no payload type given -> conservative mismatch; caller fails closed
        }
        Long registeredType = null;
        try (PreparedStatement ps = conn
                .prepareStatement("SELECT qtobjecttype FROM sys.pg_queue_table WHERE qtoid = ?")) {
            ps.setLong(1, qtoid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long v = rs.getLong(1);
                    if (!rs.wasNull()) {
                        registeredType = v;
                    }
                }
            }
        }
        // No registered row, or a NULL qtobjecttype, counts as a mismatch.
        if (registeredType == null) {
            return false;
        }
        long expectedOid;
        // RAW is compared against the oid of bytea. Every other name is resolved by to_regtype,
        // where NULL or 0 means no match.
        if ("RAW".equalsIgnoreCase(payload)) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT 'bytea'::regtype::oid")) {
                rs.next();
                expectedOid = rs.getLong(1);
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement("SELECT to_regtype(?)::oid")) {
                ps.setString(1, payload);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return false;
                    }
                    expectedOid = rs.getLong(1);
                    if (rs.wasNull() || expectedOid == 0L) {
                        return false;
                    }
                }
            }
        }
        // The Long is unboxed here, so the comparison is between numeric values.
        return registeredType == expectedOid;
    }

}
