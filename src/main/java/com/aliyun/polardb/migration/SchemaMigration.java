package com.aliyun.polardb.migration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleDriver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Oracle schema migration to PolarDB tool
 * 将Oracle Schema迁移至PolarDB兼容Oracle
 *
 * Holds shared static state: the source type and the target-case caches are the same for every
 * caller in the JVM.
 *
 * Generates target DDL from source catalog queries and applies it to PolarDB. Individual statement
 * failures are logged rather than thrown.
 *
 * Schema migration module, including object ownership changes.
 */
public class SchemaMigration {
    /**
     * A separate ".debug" logger name lets this class's detailed output be routed apart from other
     * log output in the log4j configuration.
     */
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    private static final Logger successLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".success");
    private static final Logger errorLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".error");

    /** Error category with its reason and suggested fix. */
    private static class ErrorCategory {
        final String name;       // category name (also used as counter key)
        final String reason;     // why it happened
        final String suggestion; // how to fix
        ErrorCategory(String name, String reason, String suggestion) {
            this.name = name; this.reason = reason; this.suggestion = suggestion;
        }
    }

    /** Per-category aggregated error bucket. */
    private static class ErrorCategoryStats {
        final ErrorCategory category;
        int count;
        String sampleSql;
        String sampleError;
        ErrorCategoryStats(ErrorCategory category) { this.category = category; }
    }

    /** Lightweight stats tracker. */
    private static class MigrationStats {
        int successCount;
        int errorCount;
        int skippedCount;
        final Map<String, ErrorCategoryStats> errors = new LinkedHashMap<>();

        void reset() {
            successCount = 0;
            errorCount = 0;
            skippedCount = 0;
            errors.clear();
        }

        void recordSuccess() {
            successCount++;
            ProgressPrinter.success();
        }

        void recordSkip() {
            skippedCount++;
            ProgressPrinter.skipped();
        }

        void recordError(String sql, String errorMessage) {
            errorCount++;
            ProgressPrinter.failed();
            ErrorCategory c = classifyError(sql, errorMessage);
            ErrorCategoryStats st = errors.get(c.name);
            if (st == null) { st = new ErrorCategoryStats(c); errors.put(c.name, st); }
            st.count++;
            if (st.sampleSql == null) {
                st.sampleSql = abbreviate(oneLine(sql), 240);
                st.sampleError = abbreviate(oneLine(errorMessage), 240);
            }
        }
    }

    // PolarDB/PostgreSQL system/internal schemas excluded from migration.
    // Schemas starting with "pg_" are always excluded; this set covers other known PolarDB internal schemas.
    private static final Set<String> POLAR_INTERNAL_SCHEMAS = new HashSet<>(Arrays.asList(
            "information_schema", "polar_catalog", "polar_advisor",
            "polar_feature_utils", "polar_dbms_stats", "polar_gawr_collection",
            "polar_gawr_report", "polar_ddl_manager", "polar_htap",
            "polar_htap_db", "rds_duckdb", "hint_plan",
            "dbms_parallel_execute", "zdb", "sys",
            "cron", "wmsys"
    ));

    /**
     * Destination schemas created by extensions (oid appears in pg_depend with
     * classid=pg_namespace and deptype='e'), stored lowercase. Loaded lazily, see
     * {@link #ensurePolarExtensionSchemasLoaded}.
     */
    private static final Set<String> POLAR_EXTENSION_SCHEMAS = new HashSet<>();
    private static boolean polarExtensionSchemasLoaded = false;

    /** True when {@code schemaName} is a PolarDB internal schema ({@code pg_} prefix, a name in
     *  {@link #POLAR_INTERNAL_SCHEMAS} or a loaded extension schema). Case-insensitive. */
    private static boolean isPolarInternalSchema(String schemaName) {
        if (schemaName == null) return false;
        String s = schemaName.trim().toLowerCase();
        return s.startsWith("pg_") || POLAR_INTERNAL_SCHEMAS.contains(s) || POLAR_EXTENSION_SCHEMAS.contains(s);
    }

    /**
     * One-time load of {@link #POLAR_EXTENSION_SCHEMAS} from the target catalog (schemas other than
     * public whose oid appears in pg_depend as an extension, deptype='e'). No-op when already loaded.
     *
     * <p>Best-effort: on query failure a warning is logged and migration continues with
     * the built-in {@link #POLAR_INTERNAL_SCHEMAS} list.
     */
    private static void ensurePolarExtensionSchemasLoaded(Connection polarConn) {
        if (polarExtensionSchemasLoaded) return;
        String sql = "SELECT n.nspname FROM pg_namespace n "
                + "WHERE n.nspname <> 'public' "
                + "AND n.oid IN (SELECT objid FROM pg_depend "
                + "WHERE classid = 'pg_namespace'::regclass AND deptype = 'e')";
        try (Statement st = polarConn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nsp = rs.getString("nspname");
                if (nsp != null) POLAR_EXTENSION_SCHEMAS.add(nsp.trim().toLowerCase());
            }
            debugLogger.info("Loaded {} extension-created schemas from destination for revoke skip: {}",
                    POLAR_EXTENSION_SCHEMAS.size(), POLAR_EXTENSION_SCHEMAS);
        } catch (Exception e) {
            debugLogger.warn("Failed to load extension-created schemas for revoke skip, falling back"
                    + " to builtin list only: {}", e.getMessage());
        }
        polarExtensionSchemasLoaded = true;
    }

    // ================= Target real-case maps =================
    // Keys are UPPERCASE names; values are the real catalog spelling on the destination.
    private static final Map<String, String> POLAR_SCHEMA_CASE = new HashMap<>();      // nspname
    private static final Map<String, String> POLAR_OBJECT_CASE = new HashMap<>();      // "SCHEMA\u0001OBJECT" -> relname/proname
    private static final Map<String, String> POLAR_ROLE_CASE = new HashMap<>();        // rolname

    private static boolean polarRealCaseLoaded = false;

    // ================= PolarDB package-namespace schemas =================
    // Destination namespaces that are package containers (pg_namespace.nsppkgns <> 0), stored
    // uppercase. Loaded lazily, best-effort: on failure the set stays empty.
    private static final Set<String> POLAR_PACKAGE_NAMESPACES = new HashSet<>();
    private static boolean polarPackageNamespacesLoaded = false;

    /** One-time load of {@link #POLAR_PACKAGE_NAMESPACES} from the target catalog. No-op when already
     *  loaded. Best-effort: on query failure a warning is logged and migration continues
     *  (package-member privileges are then not filtered). */
    private static void ensurePolarPackageNamespacesLoaded(Connection polarConn) {
        if (polarPackageNamespacesLoaded) return;
        try (Statement st = polarConn.createStatement();
             ResultSet rs = st.executeQuery("SELECT nspname FROM pg_namespace WHERE nsppkgns <> 0")) {
            while (rs.next()) {
                String n = rs.getString(1);
                if (n != null) POLAR_PACKAGE_NAMESPACES.add(n.trim().toUpperCase(java.util.Locale.ROOT));
            }
            debugLogger.info("Loaded {} PolarDB package namespaces (nsppkgns<>0) to exclude from "
                    + "object-privilege sync.", POLAR_PACKAGE_NAMESPACES.size());
        } catch (Exception e) {
            debugLogger.warn("Failed to load PolarDB package namespaces; package-member privileges may not"
                    + " be filtered: {}", e.getMessage());
        }
        polarPackageNamespacesLoaded = true;
    }

    /** True when {@code schema} is a PolarDB package-container namespace (membership in the {@code
     *  packageNamespaces} set, compared case-insensitively). */
    static boolean isPackageNamespaceSchema(Set<String> packageNamespaces, String schema) {
        if (packageNamespaces == null || schema == null) return false;
        return packageNamespaces.contains(schema.trim().toUpperCase(java.util.Locale.ROOT));
    }

    /** One-time load of real-case identifier spellings from the target. No-op when already loaded.
     *  Best-effort: on query failure a warning is logged and migration continues (names are
     *  then emitted as-is). */
    private static void ensurePolarRealCaseLoaded(Connection polarConn) {
        if (polarRealCaseLoaded) return;
        try (Statement st = polarConn.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT nspname FROM pg_namespace WHERE nsppkgns = 0")) {
                while (rs.next()) {
                    String n = rs.getString(1);
                    if (n != null) POLAR_SCHEMA_CASE.put(n.trim().toUpperCase(java.util.Locale.ROOT), n.trim());
                }
            }
            try (ResultSet rs = st.executeQuery(
                    "SELECT n.nspname, c.relname FROM pg_class c JOIN pg_namespace n "
                            + "ON n.oid = c.relnamespace WHERE n.nsppkgns = 0 "
                            + "UNION ALL "
                            + "SELECT n.nspname, p.proname FROM pg_proc p JOIN pg_namespace n "
                            + "ON n.oid = p.pronamespace WHERE n.nsppkgns = 0")) {
                while (rs.next()) {
                    String nsp = rs.getString(1), obj = rs.getString(2);
                    if (nsp != null && obj != null) {
                        POLAR_OBJECT_CASE.putIfAbsent(nsp.trim().toUpperCase(java.util.Locale.ROOT)
                                + "\u0001" + obj.trim().toUpperCase(java.util.Locale.ROOT), obj.trim());
                    }
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT rolname FROM pg_roles")) {
                while (rs.next()) {
                    String r = rs.getString(1);
                    if (r != null) POLAR_ROLE_CASE.put(r.trim().toUpperCase(java.util.Locale.ROOT), r.trim());
                }
            }
            debugLogger.info("Loaded target real-case maps for revoke: {} schemas, {} objects, {} roles.",
                    POLAR_SCHEMA_CASE.size(), POLAR_OBJECT_CASE.size(), POLAR_ROLE_CASE.size());
        } catch (Exception e) {
            debugLogger.warn("Failed to load target real-case maps for revoke, falling back to as-is "
                    + "names: {}", e.getMessage());
        }
        polarRealCaseLoaded = true;
    }

    /**
     * Build an object REVOKE using the destination's real-case schema, object and role names.
     * TYPE, PROCEDURE, FUNCTION and SEQUENCE get their type keyword before the object name;
     * other types get none. Returns null when the schema or the grantee (other than PUBLIC)
     * is not known on the destination.
     */
    static String buildObjectRevokeDdl(String privilege, String objectType, String schema,
                                       String name, String toUser,
                                       Map<String, String> schemaCase,
                                       Map<String, String> objectCase,
                                       Map<String, String> roleCase) {
        String upType = objectType == null ? "" : objectType.trim().toUpperCase(java.util.Locale.ROOT);
        String objectTypePrefix;
        if (upType.equals("TYPE") || upType.equals("PROCEDURE")
                || upType.equals("FUNCTION") || upType.equals("SEQUENCE")) {
            objectTypePrefix = upType + " ";
        } else {
            objectTypePrefix = "";
        }
        String su = schema == null ? "" : schema.trim().toUpperCase(java.util.Locale.ROOT);
        if (!schemaCase.containsKey(su)) return null; // schema not on target -> skip
        String realSchema = schemaCase.get(su);
        String ou = name == null ? "" : name.trim().toUpperCase(java.util.Locale.ROOT);
        String realObj = objectCase.getOrDefault(su + "\u0001" + ou, name);
        String realUser;
        // PUBLIC is not a role in pg_roles, so it is passed through as-is.
        if (toUser != null && toUser.equalsIgnoreCase("PUBLIC")) {
            realUser = "PUBLIC";
        } else {
            String uu = toUser == null ? "" : toUser.trim().toUpperCase(java.util.Locale.ROOT);
            if (!roleCase.containsKey(uu)) return null; // grantee not on target -> skip
            realUser = roleCase.get(uu);
        }

        return "REVOKE " + privilege + " ON " + objectTypePrefix
                + quoteIdent(realSchema) + "." + quoteIdent(realObj)
                + " FROM " + quotePrincipal(realUser) + ";";
    }

    // GRANT target object parsing: match the "ON \"SCHEMA\".\"OBJECT\"" in GRANT statements
    // (handles optional TYPE/PROCEDURE/FUNCTION/SEQUENCE/PACKAGE modifiers, case-insensitive).
    // Capture groups 1/2 are schema/object.
    private static final Pattern GRANT_OBJECT_TARGET_PATTERN = Pattern.compile(
            "\\bON\\s+(?:(?:TYPE|PROCEDURE|FUNCTION|SEQUENCE|PACKAGE)\\s+)?\"([^\"]+)\"\\.\"([^\"]+)\"",
            Pattern.CASE_INSENSITIVE);

    // Oracle 11 built-in users and roles, as quoted SQL lists.
    private static final String ORACLE_11_SYSTEM_USERS_LIST = "'SYS','SYSTEM','DBSNMP','SYSMAN','OUTLN','CTXSYS','MDSYS','ORDSYS','ORDDATA','ORDPLUGINS','SI_INFORMTN_SCHEMA','WMSYS','EXFSYS','LBACSYS','XDB','ANONYMOUS','XS$NULL','OLAPSYS','MDDATA','OWBSYS','OWBSYS_AUDIT','APEX_030200','APEX_040000','APEX_040100','APEX_040200','APEX_050000','APEX_PUBLIC_USER','FLOWS_FILES','FLOWS_030000','FLOWS_040000','SPATIAL_CSW_ADMIN_USR','SPATIAL_WFS_ADMIN_USR','DIP','ORACLE_OCM','APPQOSSYS','MGMT_VIEW','SCOTT','HR','TSMSYS','WKPROXY','WK_TEST','PERFSTAT','TRACESVR','GSMADMIN_INTERNAL','GSMCATUSER','GSMUSER','SYSBACKUP','SYSDG','SYSKM','QS_ES','QS_WS','QS_OS','QS_CBADM','QS_CB','SH','QS','QS_CS','PM','OE','ODM','ODM_MTR','WKSYS','DMSYS','IX','AQ$_ORDERS_QUEUETABLE_V','REMOTE_SCHEDULER_AGENT','DBSFWUSER','OGG','AUDSYS','SQLTXADMIN','SQLTXPLAIN','SPOTLIGHT','UNKNOWN'";
    private static final String ORACLE_11_SYSTEM_ROLES_LIST = "'CONNECT','RESOURCE','DBA','SELECT_CATALOG_ROLE','EXECUTE_CATALOG_ROLE','DELETE_CATALOG_ROLE','EXP_FULL_DATABASE','IMP_FULL_DATABASE','LOGSTDBY_ADMINISTRATOR','RECOVERY_CATALOG_OWNER','SCHEDULER_ADMIN','HS_ADMIN_SELECT_ROLE','HS_ADMIN_EXECUTE_ROLE','HS_ADMIN_ROLE','GLOBAL_AQ_USER_ROLE','OEM_ADVISOR','OEM_MONITOR','MGMT_USER','DATAPUMP_EXP_FULL_DATABASE','DATAPUMP_IMP_FULL_DATABASE','ADM_PARALLEL_EXECUTE_TASK','GATHER_SYSTEM_STATISTICS','OPTIMIZER_PROCESSING_RATE','ACCESS_CATALOG_ROLE','JAVAUSERPRIV','JAVAIDPRIV','JAVASYSPRIV','JAVADEBUGPRIV','EJBCLIENT','JMXSERVER','JAVA_ADMIN','JAVA_DEPLOY','AUTHENTICATEDUSER','XDB_SET_INVOKER','XDB_WEBSERVICES','XDB_WEBSERVICES_WITH_PUBLIC','XDB_WEBSERVICES_OVER_HTTP','XDBADMIN','XDB_WEBSERVICES_OVER_HTTPS','CTXAPP','ORDADMIN','WM_ADMIN_ROLE','OLAP_USER','OLAP_DBA','OLAP_XS_ADMIN','CSW_USR_ROLE','WFS_USR_ROLE','SPATIAL_CSW_ADMIN','SPATIAL_WFS_ADMIN','LBAC_DBA','APEX_ADMINISTRATOR_ROLE','FLOWS_FILES_ROLE','AQ_ADMINISTRATOR_ROLE','AQ_USER_ROLE','CWM_USER','DBFS_ROLE','OLAPI_TRACE_USER','OWB$CLIENT','OWB_DESIGNCENTER_VIEW','OWB_USER'";

    /**
     * Rewrite the ON target of a GRANT/REVOKE statement to the destination real case. Only the captured
     * schema/object groups are changed; privilege keywords, grantee, and the type modifier stay as-is.
     * Returns the original when the schema is unknown or no {@code ON "SCHEMA"."OBJECT"} target exists;
     * an object without a real-case entry keeps its spelling.
     */
    static String rewriteObjectGrantToRealCase(String sql, Map<String, String> schemaCase,
                                               Map<String, String> objectCase) {
        if (sql == null || schemaCase == null || schemaCase.isEmpty()) return sql;
        String t = sql.trim();
        if (!t.regionMatches(true, 0, "GRANT", 0, 5)
                && !t.regionMatches(true, 0, "REVOKE", 0, 6)) return sql;
        Matcher m = GRANT_OBJECT_TARGET_PATTERN.matcher(sql);
        if (!m.find()) return sql;
        String schema = m.group(1), obj = m.group(2);
        String su = schema.trim().toUpperCase(java.util.Locale.ROOT);
        if (!schemaCase.containsKey(su)) return sql; // schema not on target; leave as-is
        String realSchema = schemaCase.get(su);
        String ou = obj.trim().toUpperCase(java.util.Locale.ROOT);
        String realObj = objectCase == null ? obj : objectCase.getOrDefault(su + "\u0001" + ou, obj);
        if (realSchema.equals(schema) && realObj.equals(obj)) return sql; // nothing to change
        // Splice the schema/object groups back into the original string (preserving modifiers
        // and keyword case).
        return sql.substring(0, m.start(1)) + realSchema + sql.substring(m.end(1), m.start(2))
                + realObj + sql.substring(m.end(2));
    }

    /**
     * Build the exclusion clause for PolarDB internal schemas
     * for embedding in SQL queries.
     */
    private static String polarInternalSchemaExclusionSql(String columnName) {
        StringBuilder notIn = new StringBuilder();
        boolean first = true;
        for (String s : POLAR_INTERNAL_SCHEMAS) {
            if (!first) notIn.append(", ");
            notIn.append("'").append(s).append("'");
            first = false;
        }
        // Also exclude schemas created by extensions (oid appears in pg_depend with deptype='e').
        return "(" + columnName + " NOT LIKE 'pg_%'"
                + " AND " + columnName + " NOT IN (" + notIn + ")"
                + " AND " + columnName + " NOT IN (SELECT n_ext.nspname FROM pg_namespace n_ext"
                + " WHERE n_ext.oid IN (SELECT objid FROM pg_depend"
                + " WHERE classid = 'pg_namespace'::regclass AND deptype = 'e')))";
    }

    /**
     * These counters are shared by every call in the JVM, since the field and the log methods are
     * static.
     */
    private static final MigrationStats migrationStats = new MigrationStats();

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
        String relName = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT r::oid, r::text FROM to_regclass(?) AS r")) {
            ps.setString(1, qtName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long v = rs.getLong(1);
                    // to_regclass yields NULL for an unknown name, and 0 is treated the same way.
                    // Either result means no table exists.
                    if (!rs.wasNull() && v != 0L) {
                        oid = v;
                        relName = rs.getString(2);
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
             ResultSet rs = st.executeQuery("SELECT EXISTS(SELECT 1 FROM " + relName + ")")) {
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
        polarStmt.executeUpdate("DROP TABLE " + relName);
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

    // GRANT statements that failed because the target object does not exist yet, and the
    // missing objects (key: owner + '\u0001' + object name) with their grantees.
    private static final Set<String> pendingRegrantGrants = new LinkedHashSet<>();
    private static final Map<String, Set<String>> pendingMissingObjects = new LinkedHashMap<>();


    private static void printMigrationSummary() {
        String logDir = System.getProperty("logFilePath", GlobalConfig.LOG_DIR + "/logs");
        String logTimestamp = System.getProperty("logTimestamp", "");
        String debugLog = logDir + "/debug_" + logTimestamp + ".log";
        String okLog = logDir + "/ok_sql_" + logTimestamp + ".log";
        String errorLog = logDir + "/error_sql_" + logTimestamp + ".log";

        System.out.println();
        System.out.println("Migration summary:");
        System.out.println("  Success: " + migrationStats.successCount
                + ", Failed: " + migrationStats.errorCount
                + ", Skipped: " + migrationStats.skippedCount);
        System.out.println("  Logs:");
        System.out.println("    OK SQL: " + okLog);
        System.out.println("    Error SQL: " + errorLog);
        System.out.println("    Debug: " + debugLog);

        writePendingRegrantFiles();

        if (migrationStats.errorCount == 0) {
            System.out.println("  No failed SQL recorded.");
            debugLogger.info("Migration summary: success={}, failed={}, skipped={}",
                    migrationStats.successCount, migrationStats.errorCount, migrationStats.skippedCount);
            return;
        }

        System.out.println("  Error categories:");
        List<ErrorCategoryStats> statsList = new ArrayList<>(migrationStats.errors.values());
        statsList.sort((a, b) -> Integer.compare(b.count, a.count));
        for (ErrorCategoryStats stats : statsList) {
            System.out.println("    - " + stats.category.name + ": " + stats.count);
            System.out.println("      Reason: " + stats.category.reason);
            System.out.println("      Suggestion: " + stats.category.suggestion);
            System.out.println("      Sample: " + stats.sampleError + " | " + stats.sampleSql);
            debugLogger.info("Error category [{}]: count={}, reason={}, suggestion={}, sampleError={}, sampleSql={}",
                    stats.category.name, stats.count, stats.category.reason, stats.category.suggestion,
                    stats.sampleError, stats.sampleSql);
        }
    }

    private static String formatSqlNameList(Collection<String> names) {
        if (names == null || names.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String n : names) {
            if (n == null || n.isEmpty()) continue;
            if (!first) sb.append(',');
            sb.append('\'')
                    .append(n.toUpperCase().replace("'", "''"))
                    .append('\'');
            first = false;
        }
        return sb.toString();
    }

    private static String oracleNonSystemUsersPredicate(String tableAlias) {
        String prefix = (tableAlias == null || tableAlias.isEmpty()) ? "" : tableAlias + ".";
        String userCol = prefix + "USERNAME";
        StringBuilder sb = new StringBuilder();
        if (sourceOracleMajorVersion > 0 && sourceOracleMajorVersion < 12) {
            sb.append(userCol).append(" NOT IN (")
                    .append("'SYS','SYSTEM','DBSNMP','SYSMAN','OUTLN','CTXSYS','MDSYS','ORDSYS','ORDDATA',")
                    .append("'ORDPLUGINS','SI_INFORMTN_SCHEMA','WMSYS','EXFSYS','LBACSYS','XDB','ANONYMOUS',")
                    .append("'XS$NULL','OLAPSYS','MDDATA','OWBSYS','OWBSYS_AUDIT','APEX_030200','APEX_040000',")
                    .append("'APEX_040100','APEX_040200','APEX_050000','APEX_PUBLIC_USER','FLOWS_FILES',")
                    .append("'FLOWS_030000','FLOWS_040000','SPATIAL_CSW_ADMIN_USR','SPATIAL_WFS_ADMIN_USR','DIP',")
                    .append("'ORACLE_OCM','APPQOSSYS','MGMT_VIEW','SCOTT','HR','TSMSYS','WKPROXY','WK_TEST',")
                    .append("'PERFSTAT','TRACESVR','GSMADMIN_INTERNAL','GSMCATUSER','GSMUSER','SYSBACKUP','SYSDG',")
                    .append("'SYSKM','QS_ES','QS_WS','QS_OS','QS_CBADM','QS_CB','SH','QS','QS_CS','PM','OE','ODM',")
                    .append("'ODM_MTR','WKSYS','DMSYS','IX','AQ$_ORDERS_QUEUETABLE_V','REMOTE_SCHEDULER_AGENT',")
                    .append("'DBSFWUSER','OGG','AUDSYS','SQLTXADMIN','SQLTXPLAIN','SPOTLIGHT','UNKNOWN'")
                    .append(")\n")
                    .append("  AND ").append(userCol).append(" NOT LIKE 'APEX\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(userCol).append(" NOT LIKE 'FLOWS\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(userCol).append(" NOT LIKE 'ORA\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(userCol).append(" NOT LIKE 'ORACLE\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(userCol).append(" NOT LIKE 'SYS\\_%' ESCAPE '\\'");
        } else {
            sb.append(prefix).append("ORACLE_MAINTAINED = 'N'");
        }

        String extra = formatSqlNameList(GlobalConfig.ORACLE_EXTRA_SYSTEM_USERS);
        if (!extra.isEmpty()) {
            sb.append("\n  AND ").append(userCol).append(" NOT IN (").append(extra).append(")");
        }
        return sb.toString();
    }

    private static String oracleNonSystemRolesPredicate(String tableAlias) {
        String prefix = (tableAlias == null || tableAlias.isEmpty()) ? "" : tableAlias + ".";
        String roleCol = prefix + "ROLE";
        StringBuilder sb = new StringBuilder();
        if (sourceOracleMajorVersion > 0 && sourceOracleMajorVersion < 12) {
            sb.append(roleCol).append(" NOT IN (")
                    .append("'CONNECT','RESOURCE','DBA','SELECT_CATALOG_ROLE','EXECUTE_CATALOG_ROLE',")
                    .append("'DELETE_CATALOG_ROLE','EXP_FULL_DATABASE','IMP_FULL_DATABASE','LOGSTDBY_ADMINISTRATOR',")
                    .append("'RECOVERY_CATALOG_OWNER','SCHEDULER_ADMIN','HS_ADMIN_SELECT_ROLE','HS_ADMIN_EXECUTE_ROLE',")
                    .append("'HS_ADMIN_ROLE','GLOBAL_AQ_USER_ROLE','OEM_ADVISOR','OEM_MONITOR','MGMT_USER',")
                    .append("'DATAPUMP_EXP_FULL_DATABASE','DATAPUMP_IMP_FULL_DATABASE','ADM_PARALLEL_EXECUTE_TASK',")
                    .append("'GATHER_SYSTEM_STATISTICS','OPTIMIZER_PROCESSING_RATE','ACCESS_CATALOG_ROLE','JAVAUSERPRIV',")
                    .append("'JAVAIDPRIV','JAVASYSPRIV','JAVADEBUGPRIV','EJBCLIENT','JMXSERVER','JAVA_ADMIN',")
                    .append("'JAVA_DEPLOY','AUTHENTICATEDUSER','XDB_SET_INVOKER','XDB_WEBSERVICES',")
                    .append("'XDB_WEBSERVICES_WITH_PUBLIC','XDB_WEBSERVICES_OVER_HTTP','XDBADMIN',")
                    .append("'XDB_WEBSERVICES_OVER_HTTPS','CTXAPP','ORDADMIN','WM_ADMIN_ROLE','OLAP_USER',")
                    .append("'OLAP_DBA','OLAP_XS_ADMIN','CSW_USR_ROLE','WFS_USR_ROLE','SPATIAL_CSW_ADMIN',")
                    .append("'SPATIAL_WFS_ADMIN','LBAC_DBA','APEX_ADMINISTRATOR_ROLE','FLOWS_FILES_ROLE',")
                    .append("'AQ_ADMINISTRATOR_ROLE','AQ_USER_ROLE','CWM_USER','DBFS_ROLE','OLAPI_TRACE_USER',")
                    .append("'OWB$CLIENT','OWB_DESIGNCENTER_VIEW','OWB_USER'")
                    .append(")\n")
                    .append("  AND ").append(roleCol).append(" NOT LIKE 'APEX\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(roleCol).append(" NOT LIKE 'FLOWS\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(roleCol).append(" NOT LIKE 'ORA\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(roleCol).append(" NOT LIKE 'ORACLE\\_%' ESCAPE '\\'\n")
                    .append("  AND ").append(roleCol).append(" NOT LIKE 'SYS\\_%' ESCAPE '\\'");
        } else {
            sb.append(prefix).append("ORACLE_MAINTAINED = 'N'");
        }

        String extra = formatSqlNameList(GlobalConfig.ORACLE_EXTRA_SYSTEM_ROLES);
        if (!extra.isEmpty()) {
            sb.append("\n  AND ").append(roleCol).append(" NOT IN (").append(extra).append(")");
        }
        return sb.toString();
    }

    private static void logConnectionConfig() {
        debugLogger.info("Connection config (passwords masked):");
        debugLogger.info("  source      : url={}, username={}, password={}",
                GlobalConfig.maskedJdbcUrl(GlobalConfig.SOURCE_URL),
                GlobalConfig.orNotSet(GlobalConfig.SOURCE_USERNAME),
                GlobalConfig.maskedSecret(GlobalConfig.SOURCE_PASSWORD));
        debugLogger.info("  destination : url={}, username={}, password={}",
                GlobalConfig.maskedJdbcUrl(GlobalConfig.DEST_URL),
                GlobalConfig.orNotSet(GlobalConfig.DEST_USERNAME),
                GlobalConfig.maskedSecret(GlobalConfig.DEST_PASSWORD));
        debugLogger.info("  db.newowner : {}, newownerpwd={}",
                GlobalConfig.orNotSet(GlobalConfig.DB_NEW_OWNER),
                GlobalConfig.maskedSecret(GlobalConfig.DB_NEW_OWNER_PWD));
        debugLogger.info("  log.dir={}, statement_timeout={}",
                GlobalConfig.orNotSet(GlobalConfig.LOG_DIR),
                GlobalConfig.STATEMENT_TIMEOUT);
    }

    private static void maybeRecordPendingRegrant(String ddl, String errorMessage) {
        if (ddl == null || errorMessage == null) return;
        if (!isPendingRegrantCandidate(errorMessage)) return;

        Matcher m = Pattern.compile(
                "\\bON\\s+(?:TYPE|PROCEDURE|FUNCTION|SEQUENCE)?\\s*\"([^\"]+)\"\\.\"([^\"]+)\"",
                Pattern.CASE_INSENSITIVE).matcher(ddl);
        if (!m.find()) return;
        String owner = m.group(1);
        String object = m.group(2);

        String grantee = "";
        Matcher gm = Pattern.compile(
                "\\sTO\\s+([^;]+?)(?:\\s+WITH\\s+GRANT\\s+OPTION)?\\s*;?\\s*$",
                Pattern.CASE_INSENSITIVE).matcher(ddl);
        if (gm.find()) {
            grantee = stripQuotes(gm.group(1).trim());
        }

        pendingRegrantGrants.add(ddl.trim());
        pendingMissingObjects.computeIfAbsent(owner + "\u0001" + object,
                k -> new LinkedHashSet<>()).add(grantee);
    }

    private static void writePendingRegrantFiles() {
        if (pendingRegrantGrants.isEmpty()) return;
        String logDir = System.getProperty("logFilePath", GlobalConfig.LOG_DIR + "/logs");
        String ts = System.getProperty("logTimestamp", "");
        String grantsFile = logDir + "/regrant_grants_" + ts + ".sql";
        String getDdlFile = logDir + "/regrant_get_ddl_" + ts + ".sql";
        String readmeFile = logDir + "/regrant_README_" + ts + ".txt";

        try {
            Files.createDirectories(Paths.get(logDir));

            StringBuilder grants = new StringBuilder();
            grants.append("-- 待 DTS 建好对象后重授的对象权限（本次因目标对象不存在而失败）\n");
            grants.append("-- 生成时间: ").append(ts).append("\n");
            grants.append("-- 用法: 确认 DTS 已完成相关对象迁移后，在 PolarDB(目标端) 直接执行本文件；\n");
            grants.append("--       或重跑 java -jar polardb-schema-migration.jar --config=... --grant-object-privileges\n");
            grants.append("-- 共 ").append(pendingRegrantGrants.size()).append(" 条\n\n");
            for (String s : pendingRegrantGrants) {
                grants.append(s);
                if (!s.endsWith(";")) grants.append(";");
                grants.append("\n");
            }
            Files.write(Paths.get(grantsFile),
                    grants.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder getDdl = new StringBuilder();
            getDdl.append("-- 缺失对象在源端(Oracle)的 DDL 提取脚本\n");
            getDdl.append("-- 生成时间: ").append(ts).append("\n");
            getDdl.append("-- 用法: 在源端 Oracle 用 SQL*Plus/SQLcl 执行本文件，得到各对象的 CREATE DDL；\n");
            getDdl.append("--       如需在 PolarDB 手工补建对象，可参考这些 DDL（注意 Oracle->PolarDB 语法差异）。\n");
            getDdl.append("SET LONG 2000000\n");
            getDdl.append("SET PAGESIZE 0\n");
            getDdl.append("SET LINESIZE 32767\n");
            getDdl.append("SET LONGCHUNKSIZE 2000000\n\n");
            for (Map.Entry<String, Set<String>> e : pendingMissingObjects.entrySet()) {
                String[] kv = e.getKey().split("\u0001", 2);
                String owner = kv[0];
                String object = kv.length > 1 ? kv[1] : "";
                getDdl.append("-- ").append(owner).append(".").append(object)
                        .append("  (grantees: ").append(String.join(", ", e.getValue())).append(")\n");
                getDdl.append("SELECT DBMS_METADATA.GET_DDL(\n");
                getDdl.append("    REPLACE((SELECT OBJECT_TYPE FROM DBA_OBJECTS WHERE OWNER = '")
                        .append(sqlQuote(owner)).append("' AND OBJECT_NAME = '").append(sqlQuote(object))
                        .append("' AND SUBOBJECT_NAME IS NULL AND ROWNUM = 1), ' ', '_'),\n");
                getDdl.append("    '").append(sqlQuote(object)).append("', '").append(sqlQuote(owner)).append("') AS ddl\n");
                getDdl.append("FROM DUAL;\n\n");
            }
            Files.write(Paths.get(getDdlFile),
                    getDdl.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder readme = new StringBuilder();
            readme.append("待 DTS 建好后重授 —— 说明\n");
            readme.append("生成时间: ").append(ts).append("\n\n");
            readme.append("本次对象授权阶段有 ").append(pendingRegrantGrants.size())
                    .append(" 条 GRANT 因目标端对象不存在而失败，涉及缺失对象 ")
                    .append(pendingMissingObjects.size()).append(" 个。\n");
            readme.append("常见原因: DTS 尚未完成这些对象的结构/数据迁移，或对象在 DTS 侧迁移失败。\n\n");
            readme.append("缺失对象清单:\n");
            for (Map.Entry<String, Set<String>> e : pendingMissingObjects.entrySet()) {
                String[] kv = e.getKey().split("\u0001", 2);
                readme.append("  - ").append(kv[0]).append(".").append(kv.length > 1 ? kv[1] : "")
                        .append("  (grantees: ").append(String.join(", ", e.getValue())).append(")\n");
            }
            readme.append("\n处理步骤:\n");
            readme.append("  1) 确认/等待 DTS 完成上述对象迁移；对 DTS 未能创建的对象，用\n");
            readme.append("     ").append(new File(getDdlFile).getName()).append(" 在源端提取 DDL 后按需在 PolarDB 手工补建。\n");
            readme.append("  2) 对象就绪后，在 PolarDB 执行 ").append(new File(grantsFile).getName()).append("\n");
            readme.append("     或重跑 --grant-object-privileges 补授权。\n");
            Files.write(Paths.get(readmeFile),
                    readme.toString().getBytes(StandardCharsets.UTF_8));

            System.out.println("  Pending re-grant (object not yet created): "
                    + pendingRegrantGrants.size() + " grants on " + pendingMissingObjects.size() + " objects");
            System.out.println("    Re-grant SQL:   " + grantsFile);
            System.out.println("    Source GET_DDL: " + getDdlFile);
            System.out.println("    README:         " + readmeFile);
            debugLogger.info("Pending re-grant files written: {}, {}, {}", grantsFile, getDdlFile, readmeFile);
        } catch (Exception ex) {
            debugLogger.error("Failed to write pending re-grant files: {}", ex.getMessage());
        }
    }

    private static String sqlQuote(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    private static String quoteIdent(String name) {
        if (name == null) return "\"\"";
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String quotePrincipal(String name) {
        if (name != null && name.equalsIgnoreCase("PUBLIC")) return "PUBLIC";
        return quoteIdent(name);
    }

    private static String stripQuotes(String name) {
        if (name == null) return "";
        String s = name.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    private static String normalizedIdentifier(String name) {
        return name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
    }

    private static String normalizedObjectName(String schema, String objectName) {
        return normalizedIdentifier(schema) + "." + normalizedIdentifier(objectName);
    }

    private static boolean isSourcePrincipal(Set<String> sourcePrincipals, String principal) {
        return sourcePrincipals.contains(normalizedIdentifier(principal));
    }

    private static boolean isSourceObject(Set<String> sourceObjects, String schema, String objectName) {
        return sourceObjects == null || sourceObjects.contains(normalizedObjectName(schema, objectName));
    }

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

    /**
     * One row of the destination's dba_tab_privs, kept so a REVOKE can be rebuilt from its own
     * fields.
     */
    private static class ObjectPrivilegeRecord {
        String privilege;
        String schema;
        String objectName;
        String grantee;
        String grantable;
        String objectType;

        /**
         * Field order must match the keys built by parseGrantKeys,
         * privilege|schema.object|grantee|grantable, or no destination grant would ever match a
         * source key.
         */
        String key() {
            return normalizedIdentifier(privilege) + "|"
                    + normalizedObjectName(schema, objectName) + "|"
                    + normalizedIdentifier(grantee) + "|"
                    + normalizedIdentifier(grantable);
        }
    }

    /**
     * Each query returns its DDL as a ddl_script row only when it is needed; a NOT EXISTS that
     * finds the user returns no rows, so nothing is run.
     */
    private static void createPolarBuiltinObjects(Connection polarConn1, Connection polarConn2) throws Exception {
        //add PUBLIC user when it does not exist
        String sql = "SELECT 'CREATE USER \"PUBLIC\";' AS ddl_script WHERE NOT EXISTS (SELECT 1 FROM pg_user WHERE usename = 'PUBLIC')";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);

        //add system user when it does not exist
        sql = "SELECT 'CREATE USER system;' AS ddl_script WHERE NOT EXISTS (SELECT 1 FROM pg_user WHERE usename = 'system')";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);

        //add system schema
        sql = "SELECT 'CREATE SCHEMA IF NOT EXISTS system;' AS ddl_script";
        // The system user must exist before the ALTER OWNER below, and the schema must be created
        // before it.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);

        // change system schema's owner to system
        sql = "SELECT 'ALTER SCHEMA system OWNER TO system;' AS ddl_script";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);

        // add polar_builtin_role extension
        sql = "SELECT 'CREATE EXTENSION IF NOT EXISTS polar_builtin_role;' AS ddl_script";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);
    }

    /**
     * Create roles on the PolarDB side based on source dump results.
     */
    private static void createRoles(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // PUBLIC and system are created by createPolarBuiltinObjects, so they are expected to
            // exist before roles and grants are copied.
            querySql = "SELECT 'CREATE ROLE ' || ROLE || ';' AS ddl_script FROM DBA_ROLES WHERE "
                    + oracleNonSystemRolesPredicate("") + " ORDER BY ROLE";
        } else {
            // Only non-login, non-superuser roles that are not also users; login roles are created
            // by createUsers.
            querySql = "select 'CREATE ROLE \"' || rolname || '\";' AS ddl_script\n" +
                    "from pg_roles\n" +
                    "where rolname not in (select usename from pg_user) \n" +
                    "and rolname not like 'pg_%' \n" +
                    "and not rolsuper and not rolcanlogin";
        }
        // Existing roles are skipped, so this can run again against a target that has already been
        // migrated.
        executeAndCloneSkippingExistingRoles(sourceConn, polarConn, querySql);
    }

    /**
     * Create users on the PolarDB side based on source dump results.
     */
    private static void createUsers(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "SELECT 'CREATE USER ' || USERNAME || ';' AS ddl_script FROM DBA_USERS WHERE "
                    + oracleNonSystemUsersPredicate("") + " ORDER BY USERNAME";
        } else {
            querySql = "select 'CREATE USER \"' || usename || '\";' AS ddl_script\n" +
                    "from pg_user where not usesuper and usename not like 'pg_%'";
        }
        executeAndCloneSkippingExistingRoles(sourceConn, polarConn, querySql);
    }

    /**
     * Sync system privileges on the PolarDB side with the source: revoke the ones the source
     * no longer grants, then grant the ones that are still missing.
     */
    private static void grantSystemPrivileges(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = buildOracleSystemPrivilegesQuery();
        } else {
            querySql = "SELECT 'GRANT ' || PRIVILEGE || ' TO ' || GRANTEE || \n" +
                    "    CASE WHEN ADMIN_OPTION = 'YES' THEN ' WITH ADMIN OPTION' END || ';' AS ddl_script \n" +
                    "FROM DBA_SYS_PRIVS \n" +
                    "WHERE GRANTEE IN (\n" +
                    "    -- 排除高权限账号\n" +
                    "    SELECT upper(rolname)\n" +
                    "    FROM pg_roles r\n" +
                    "    WHERE NOT EXISTS (\n" +
                    "        SELECT 1 \n" +
                    "        FROM pg_auth_members am \n" +
                    "        JOIN pg_roles super_role ON am.roleid = super_role.oid\n" +
                    "        WHERE am.member = r.oid \n" +
                    "            AND super_role.rolname = 'pg_polar_superuser'\n" +
                    "    )\n" +
                    ") \n" +
                    "ORDER BY GRANTEE, PRIVILEGE";
        }

        // Source keys must be collected before the revoke step, which deletes every managed grant
        // not found in this set.
        Set<String> sourceSysPrivs = collectGrantKeysFromSource(sourceConn, querySql);
        // Only grants to principals managed on the source are loaded, so privileges of roles that
        // exist only on the destination are never revoked.
        Set<String> existingSysPrivs = loadExistingSystemPrivileges(polarConn, loadManagedPrincipals(sourceConn, false));
        // Revoke runs against the full existing set, before retainAll narrows it.
        revokeMissingSystemPrivileges(polarConn, existingSysPrivs, sourceSysPrivs);
        // After this step the set holds only grants that are present on both sides; those are
        // skipped when the source GRANTs are replayed, and everything else is granted.
        existingSysPrivs.retainAll(sourceSysPrivs);
        executeAndCloneWithSkip(sourceConn, polarConn, querySql, existingSysPrivs);
    }

    static String buildOracleSystemPrivilegesQuery() {
        // Oracle treats NULL in || as an empty string, so a row without admin option still ends in
        // ';'. PUBLIC is added by hand because it is not listed in DBA_USERS or DBA_ROLES.
        return "SELECT \n" +
                "    'GRANT ' || PRIVILEGE || ' TO ' || GRANTEE ||\n" +
                "    CASE WHEN ADMIN_OPTION = 'YES' THEN ' WITH ADMIN OPTION' END || ';' AS ddl_script\n" +
                "FROM DBA_SYS_PRIVS\n" +
                "WHERE GRANTEE IN (\n" +
                "    SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                "    UNION\n" +
                "    SELECT ROLE FROM DBA_ROLES WHERE " + oracleNonSystemRolesPredicate("") + "\n" +
                "    UNION\n" +
                "    SELECT 'PUBLIC' FROM DUAL\n" +
                ")\n" +
                "ORDER BY GRANTEE, PRIVILEGE";
    }

    private static Set<String> loadExistingSystemPrivileges(Connection polarConn, Set<String> managedPrincipals) throws Exception {
        Set<String> existing = new HashSet<>();
        String query = "SELECT privilege, grantee, admin_option FROM dba_sys_privs";
        try (Statement stmt = polarConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String key = normalizedIdentifier(rs.getString("privilege")) + "|"
                        + normalizedIdentifier(rs.getString("grantee")) + "|"
                        + normalizedIdentifier(rs.getString("admin_option"));
                if (isSourcePrincipal(managedPrincipals, rs.getString("grantee"))) {
                    existing.add(key);
                }
            }
        }
        debugLogger.info("Loaded {} existing system privileges from destination for skip-check.", existing.size());
        return existing;
    }

    private static void revokeMissingSystemPrivileges(Connection polarConn,
                                                      Set<String> existing,
                                                      Set<String> source) throws Exception {
        try (Statement stmt = polarConn.createStatement()) {
            int revokedCount = 0;
            // A key that differs only in admin option counts as missing, so "CREATE
            // SESSION|SCOTT|YES" against a source "CREATE SESSION|SCOTT|NO" is revoked here and
            // granted again afterwards.
            for (String key : existing) {
                if (source.contains(key)) {
                    continue;
                }
                // A limit of -1 keeps trailing empty fields, so a key with an empty admin option
                // still splits into three parts.
                String[] parts = key.split("\\|", -1);
                if (parts.length < 3) {
                    continue;
                }
                String ddl = "REVOKE " + parts[0] + " FROM " + quotePrincipal(parts[1]) + ";";
                debugLogger.debug("Executing SQL on Destination: {}", ddl);
                try {
                    stmt.executeUpdate(ddl);
                    logExecutionSuccess(ddl);
                    revokedCount++;
                } catch (Exception e) {
                    logExecutionError(ddl, e.getMessage());
                }
            }
            debugLogger.info("System privilege revoke summary: {} executed.", revokedCount);
        }
    }

    /**
     * Example: "GRANT CREATE SESSION TO scott WITH ADMIN OPTION;" gives "CREATE
     * SESSION|SCOTT|YES". Returns null for null input or text with no GRANT ... TO.
     */
    private static String parseSysGrantKey(String grantSql) {
        if (grantSql == null) {
            return null;
        }
        String sql = grantSql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        String adminOption = "NO";
        if (sql.toUpperCase().endsWith("WITH ADMIN OPTION")) {
            adminOption = "YES";
            sql = sql.substring(0, sql.length() - "WITH ADMIN OPTION".length()).trim();
        }
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "GRANT\\s+(.+?)\\s+TO\\s+(\\S+)", java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            return matcher.group(1).trim().toUpperCase() + "|"
                    + stripQuotes(matcher.group(2)).trim().toUpperCase() + "|"
                    + adminOption;
        }
        return null;
    }

    /**
     * Run a dump query on sourceConn and collect the privilege keys of the returned GRANT
     * statements (object, system or role grants).
     */
    private static Set<String> collectGrantKeysFromSource(Connection sourceConn, String sql) throws Exception {
        Set<String> keys = new HashSet<>();
        try (Statement stmt = createStatementForConnection(sourceConn);
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String ddlScript = rs.getString("ddl_script");
                // Object grants are tried first because the system pattern would also match "GRANT
                // SELECT ON ... TO x" and produce a wrong key.
                Set<String> objectKeys = parseGrantKeys(ddlScript);
                if (!objectKeys.isEmpty()) {
                    keys.addAll(objectKeys);
                    continue;
                }
                String sysKey = parseSysGrantKey(ddlScript);
                if (sysKey != null) {
                    keys.add(sysKey);
                    continue;
                }
                String roleKey = parseRoleGrantKey(ddlScript);
                if (roleKey != null) {
                    keys.add(roleKey);
                }
            }
        }
        debugLogger.info("Collected {} source privilege keys for revoke sync.", keys.size());
        return keys;
    }

    private static Set<String> loadManagedPrincipals(Connection sourceConn, boolean includeAllRoles) throws Exception {
        Set<String> principals = new HashSet<>();
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "SELECT USERNAME AS NAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n"
                    + "UNION\n"
                    + "SELECT ROLE AS NAME FROM DBA_ROLES WHERE "
                    + (includeAllRoles ? "1 = 1" : oracleNonSystemRolesPredicate("")) + "\n"
                    + "UNION\n"
                    + "SELECT 'PUBLIC' AS NAME FROM DUAL";
        } else {
            // Names are upper-cased so they compare with the upper-cased grantee in the parsed
            // keys.
            querySql = "SELECT upper(rolname) AS name FROM pg_roles WHERE rolname NOT LIKE 'pg_%'\n"
                    + "UNION\n"
                    + "SELECT 'PUBLIC' AS name";
        }
        try (Statement stmt = createStatementForConnection(sourceConn);
             ResultSet rs = stmt.executeQuery(querySql)) {
            while (rs.next()) {
                principals.add(normalizedIdentifier(rs.getString("name")));
            }
        }
        debugLogger.info("Loaded {} managed principals for revoke sync.", principals.size());
        return principals;
    }

    private static Set<String> loadOracleSourceObjects(Connection sourceConn) throws Exception {
        Set<String> objects = new HashSet<>();
        // DISTINCT because one name can belong to several object types under the same owner.
        String query = "SELECT DISTINCT OWNER, OBJECT_NAME FROM DBA_OBJECTS WHERE OWNER IN "
                + "(SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + ")";
        try (Statement stmt = createStatementForConnection(sourceConn);
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                objects.add(normalizedObjectName(rs.getString("OWNER"), rs.getString("OBJECT_NAME")));
            }
        }
        debugLogger.info("Loaded {} objects that actually exist in Oracle for revoke sync.", objects.size());
        return objects;
    }

    private static Map<String, ObjectPrivilegeRecord> loadExistingObjectPrivileges(Connection polarConn,
                                                                                   Set<String> managedPrincipals,
                                                                                   Set<String> sourceObjects) throws Exception {
        Map<String, ObjectPrivilegeRecord> existing = new HashMap<>();
        // Both caches must be loaded before the loop, which filters on them.
        ensurePolarExtensionSchemasLoaded(polarConn);
        ensurePolarPackageNamespacesLoaded(polarConn);
        String query = "SELECT privilege, schema, table_name, grantee, grantable, type FROM dba_tab_privs";
        try (Statement stmt = polarConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String grantee = rs.getString("grantee").trim();
                if (!isSourcePrincipal(managedPrincipals, grantee)) {
                    continue;
                }
                String schema = rs.getString("schema").trim();
                // Grants on PolarDB internal schemas and package namespaces are never loaded, so
                // they are never revoked.
                if (isPolarInternalSchema(schema) || isPackageNamespaceSchema(POLAR_PACKAGE_NAMESPACES, schema)) {
                    continue;
                }
                String objectName = rs.getString("table_name").trim();
                // Only objects that exist on the source are considered, so grants on objects
                // created only on the destination are left alone.
                if (!isSourceObject(sourceObjects, schema, objectName)) {
                    continue;
                }
                ObjectPrivilegeRecord record = new ObjectPrivilegeRecord();
                record.privilege = rs.getString("privilege").trim();
                record.schema = schema;
                record.objectName = objectName;
                record.grantee = grantee;
                record.grantable = rs.getString("grantable").trim();
                record.objectType = rs.getString("type");
                // Kept non-null so the revoke builder always receives a type string.
                if (record.objectType == null) record.objectType = "";
                // Rows with the same key overwrite each other, and the last row read is kept.
                existing.put(record.key(), record);
            }
        }
        debugLogger.info("Loaded {} existing object privileges from destination for skip-check.", existing.size());
        return existing;
    }

    private static void revokeMissingObjectPrivileges(Connection polarConn,
                                                      Map<String, ObjectPrivilegeRecord> existing,
                                                      Set<String> source) throws Exception {
        List<ObjectPrivilegeRecord> toRevoke = new ArrayList<>();
        for (Map.Entry<String, ObjectPrivilegeRecord> entry : existing.entrySet()) {
            if (!source.contains(entry.getKey())) {
                toRevoke.add(entry.getValue());
            }
        }
        // Returns early so the case maps are not queried when there is nothing to revoke.
        if (toRevoke.isEmpty()) {
            debugLogger.info("Object privilege revoke summary: 0 executed, 0 skipped.");
            return;
        }

        // Load the target's real identifier case for building the REVOKE statements.
        ensurePolarRealCaseLoaded(polarConn);

        try (Statement stmt = polarConn.createStatement()) {
            int revokedCount = 0;
            int skippedCount = 0;
            for (ObjectPrivilegeRecord record : toRevoke) {
                String ddl = buildObjectRevokeDdl(record.privilege, record.objectType,
                        record.schema, record.objectName, record.grantee,
                        POLAR_SCHEMA_CASE, POLAR_OBJECT_CASE, POLAR_ROLE_CASE);
                // A null DDL means the schema or role is absent on the target, and the record is
                // counted as skipped, not as failed.
                if (ddl == null) {
                    logExecutionSkip("Skip revoke; schema/role not present on target: "
                            + record.schema + "." + record.objectName + " FROM " + record.grantee);
                    skippedCount++;
                    continue;
                }
                debugLogger.debug("Executing SQL on Destination: {}", ddl);
                try {
                    stmt.executeUpdate(ddl);
                    logExecutionSuccess(ddl);
                    revokedCount++;
                } catch (Exception e) {
                    logExecutionError(ddl, e.getMessage());
                }
            }
            debugLogger.info("Object privilege revoke summary: {} executed, {} skipped (not present on target).",
                    revokedCount, skippedCount);
        }
    }

    /**
     * Parse a GRANT SQL statement and extract privilege keys.
     */
    private static Set<String> parseGrantKeys(String grantSql) {
        // Returns an empty set for null input or text that does not match, and the caller then
        // tries the other grant parsers.
        Set<String> keys = new HashSet<>();
        if (grantSql == null) {
            return keys;
        }
        String sql = grantSql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        // The trailing "WITH GRANT OPTION" is removed before matching, so the TO group captures
        // only the grantee.
        String isGrantable = "NO";
        if (sql.toUpperCase().endsWith("WITH GRANT OPTION")) {
            isGrantable = "YES";
            sql = sql.substring(0, sql.length() - "WITH GRANT OPTION".length()).trim();
        }

        // Pattern: GRANT <privs> ON [TYPE|PROCEDURE|FUNCTION|SEQUENCE] "schema"."obj"[(cols)] TO <grantee>
        // Also matches: GRANT <privs> ON TYPE "schema"."obj" TO <grantee>
        // Also matches: GRANT <privs> ON PROCEDURE "schema"."obj"(args) TO <grantee>
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "GRANT\\s+(.+?)\\s+ON\\s+(?:TYPE|PROCEDURE|FUNCTION|SEQUENCE)?\\s*\"([^\"]+)\"\\.\"([^\"]+)\"(?:\\s*\\([^)]*\\))?\\s+TO\\s+(\\S+)",
                java.util.regex.Pattern.CASE_INSENSITIVE
        );
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            String privileges = matcher.group(1).trim();
            String schema = matcher.group(2);
            String object = matcher.group(3);
            String grantee = stripQuotes(matcher.group(4));
            // A column list in parentheses is dropped, so a column-level grant produces the same
            // key as an object-level grant.
            String schemaObj = schema + "." + object;

            // Each listed privilege becomes its own key. For example, GRANT SELECT, INSERT ON
            // "HR"."EMP" TO SCOTT gives "SELECT|HR.EMP|SCOTT|NO" and "INSERT|HR.EMP|SCOTT|NO".
            for (String priv : privileges.split(",")) {
                String key = priv.trim().toUpperCase() + "|"
                        + schemaObj.toUpperCase() + "|"
                        + grantee.toUpperCase() + "|"
                        + isGrantable;
                keys.add(key);
            }
        }
        return keys;
    }

    // GRANT object level permissions
    private static void grantObjectPrivileges(Connection sourceConn, Connection polarConn) throws Exception {
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // This builds one GRANT per grantee, object and GRANTABLE value, with all privileges
            // listed in order. A type keyword is written only for PROCEDURE, FUNCTION and TYPE.
            // DBA_OBJECTS is grouped by owner and name, so the join adds at most one row per
            // granted object. Objects named ISEQ$$, AQ$ or BIN$ are excluded. Grantees are limited
            // to non-system users, any role, and PUBLIC.
            String querySql = "SELECT \n" +
                    "    'GRANT ' || LISTAGG(p.PRIVILEGE, ', ') WITHIN GROUP (ORDER BY p.PRIVILEGE) || ' ON ' || \n" +
                    "    CASE WHEN MIN(o.OBJECT_TYPE) IN ('PROCEDURE', 'FUNCTION', 'TYPE') THEN MIN(o.OBJECT_TYPE) || ' '\n" +
                    "         ELSE '' END ||\n" +
                    "    '\"' || p.OWNER || '\".\"' || p.TABLE_NAME || '\" TO ' || p.GRANTEE ||\n" +
                    "    CASE WHEN p.GRANTABLE = 'YES' THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM DBA_TAB_PRIVS p\n" +
                    "JOIN (SELECT OWNER, OBJECT_NAME, MIN(OBJECT_TYPE) AS OBJECT_TYPE\n" +
                    "      FROM DBA_OBJECTS\n" +
                    "      WHERE OBJECT_TYPE NOT IN ('QUEUE', 'PACKAGE BODY', 'TYPE BODY',\n" +
                    "                                'TABLE PARTITION', 'TABLE SUBPARTITION',\n" +
                    "                                'INDEX PARTITION', 'INDEX SUBPARTITION')\n" +
                    "      GROUP BY OWNER, OBJECT_NAME) o\n" +
                    "  ON p.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = p.OWNER\n" +
                    "WHERE p.OWNER IN (SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + ") \n" +
                    "AND p.TABLE_NAME NOT LIKE 'ISEQ$$%' \n" +
                    "AND p.TABLE_NAME NOT LIKE 'AQ$%' \n" +
                    "AND p.TABLE_NAME NOT LIKE 'BIN$%' \n" +
                    "AND p.GRANTEE IN (\n" +
                    "    SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                    "    UNION\n" +
                    "    SELECT ROLE FROM DBA_ROLES\n" +
                    "    UNION\n" +
                    "    SELECT 'PUBLIC' FROM DUAL \n" +
                    ")\n" +
                    "GROUP BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.GRANTABLE\n" +
                    "ORDER BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.GRANTABLE";
            // This is loaded outside the try so that the fallback path can reuse it without
            // querying the source a second time.
            Set<String> sourceObjects = loadOracleSourceObjects(sourceConn);

            try {
                Set<String> sourcePrivileges = collectGrantKeysFromSource(sourceConn, querySql);
                Map<String, ObjectPrivilegeRecord> existingPrivilegeRecords = loadExistingObjectPrivileges(
                        polarConn,
                        loadManagedPrincipals(sourceConn, false),
                        sourceObjects);
                // The order matters. Revokes run first. The retained intersection then lists the
                // grants that already exist and are still wanted, so the clone step skips them
                // instead of issuing them again.
                revokeMissingObjectPrivileges(polarConn, existingPrivilegeRecords, sourcePrivileges);
                // The key set is copied so that retainAll does not remove entries from the record
                // map.
                Set<String> existingPrivileges = new HashSet<>(existingPrivilegeRecords.keySet());
                existingPrivileges.retainAll(sourcePrivileges);
                executeAndCloneWithSkip(sourceConn, polarConn, querySql, existingPrivileges);
            } catch (SQLException e) {
                // ORA-01489 means a concatenated string grew too long. Here it comes from LISTAGG
                // joining every privilege on one object. Any other SQL error is rethrown
                // unchanged.
                if (e.getErrorCode() == 1489) {
                    debugLogger.warn("LISTAGG overflow (ORA-01489) detected, falling back to single-privilege mode.");
        // This is the same query as the aggregated one, but it also groups by PRIVILEGE. Each row
        // therefore carries a single privilege and cannot overflow.
        String fallbackSql = "SELECT \n" +
                        "    'GRANT ' || p.PRIVILEGE || ' ON ' || \n" +
                    "    CASE WHEN MIN(o.OBJECT_TYPE) IN ('PROCEDURE', 'FUNCTION', 'TYPE') THEN MIN(o.OBJECT_TYPE) || ' '\n" +
                    "         ELSE '' END ||\n" +
                    "    '\"' || p.OWNER || '\".\"' || p.TABLE_NAME || '\" TO ' || p.GRANTEE ||\n" +
                    "    CASE WHEN p.GRANTABLE = 'YES' THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM DBA_TAB_PRIVS p\n" +
                    "JOIN (SELECT OWNER, OBJECT_NAME, MIN(OBJECT_TYPE) AS OBJECT_TYPE\n" +
                    "      FROM DBA_OBJECTS\n" +
                    "      WHERE OBJECT_TYPE NOT IN ('QUEUE', 'PACKAGE BODY', 'TYPE BODY',\n" +
                    "                                'TABLE PARTITION', 'TABLE SUBPARTITION',\n" +
                    "                                'INDEX PARTITION', 'INDEX SUBPARTITION')\n" +
                    "      GROUP BY OWNER, OBJECT_NAME) o\n" +
                    "  ON p.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = p.OWNER\n" +
                    "WHERE p.OWNER IN (SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + ") \n" +
                    "AND p.TABLE_NAME NOT LIKE 'ISEQ$$%' \n" +
                    "AND p.TABLE_NAME NOT LIKE 'AQ$%' \n" +
                    "AND p.TABLE_NAME NOT LIKE 'BIN$%' \n" +
                    "AND p.GRANTEE IN (\n" +
                    "    SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                    "    UNION\n" +
                    "    SELECT ROLE FROM DBA_ROLES\n" +
                    "    UNION\n" +
                    "    SELECT 'PUBLIC' FROM DUAL \n" +
                    ")\n" +
                    "GROUP BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.PRIVILEGE, p.GRANTABLE\n" +
                    "ORDER BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.PRIVILEGE, p.GRANTABLE";
                    // The destination grants are reloaded rather than reused, because the first
                    // attempt may have failed inside the clone step after its revokes had already
                    // run.
                    Set<String> sourcePrivileges = collectGrantKeysFromSource(sourceConn, fallbackSql);
                    Map<String, ObjectPrivilegeRecord> existingPrivilegeRecords = loadExistingObjectPrivileges(
                            polarConn,
                            loadManagedPrincipals(sourceConn, false),
                            sourceObjects);
                    revokeMissingObjectPrivileges(polarConn, existingPrivilegeRecords, sourcePrivileges);
                    Set<String> existingPrivileges = new HashSet<>(existingPrivilegeRecords.keySet());
                    existingPrivileges.retainAll(sourcePrivileges);
                    executeAndCloneWithSkip(sourceConn, polarConn, fallbackSql, existingPrivileges);
                } else {
                    throw e;
                }
            }

        } else {
            // PolarDB for PostgreSQL privilege sync
            String tablePrivsSql = "SELECT \n" +
                "    'GRANT ' || string_agg(privilege_type, ', ' ORDER BY privilege_type) || ' ON ' ||\n" +
                "    '\"' || table_schema || '\".\"' || table_name || '\" TO \"' || grantee || '\"' ||\n" +
                "    CASE WHEN bool_or(is_grantable = 'YES') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM information_schema.table_privileges\n" +
                "WHERE " + polarInternalSchemaExclusionSql("table_schema") + "\n" +
                "  AND grantee != 'PUBLIC'\n" +
                "GROUP BY table_schema, table_name, grantee\n" +
                "ORDER BY grantee, table_schema, table_name";

            String sequencePrivsSql = "SELECT \n" +
                "    'GRANT ' || string_agg(a.privilege_type, ', '\n" +
                "    ) || ' ON SEQUENCE \"' || n.nspname || '\".\"' || c.relname || '\" TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN bool_or(a.is_grantable) THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_class c\n" +
                "JOIN pg_namespace n ON c.relnamespace = n.oid\n" +
                "CROSS JOIN LATERAL aclexplode(c.relacl) AS a\n" +
                "JOIN pg_roles u ON u.oid = a.grantee\n" +
                "WHERE c.relkind = 'S'\n" +
                "  AND " + polarInternalSchemaExclusionSql("n.nspname") + "\n" +
                "  AND u.rolname != 'PUBLIC'\n" +
                "GROUP BY n.nspname, c.relname, u.rolname\n" +
                "ORDER BY u.rolname, n.nspname, c.relname";

            String matviewPrivsSql = "SELECT \n" +
                "    'GRANT ' || string_agg(\n" +
                "        CASE \n" +
                "            WHEN a.privilege_type IN ('SELECT', 'UPDATE', 'INSERT', 'DELETE') THEN a.privilege_type\n" +
                "        END, ', '\n" +
                "    ) || ' ON \"' || n.nspname || '\".\"' || c.relname || '\" TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN bool_or(a.is_grantable) THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_class c\n" +
                "JOIN pg_namespace n ON c.relnamespace = n.oid\n" +
                "CROSS JOIN LATERAL aclexplode(c.relacl) AS a\n" +
                "JOIN pg_roles u ON u.oid = a.grantee\n" +
                "WHERE c.relkind = 'm'\n" +
                "  AND " + polarInternalSchemaExclusionSql("n.nspname") + "\n" +
                "  AND u.rolname != 'PUBLIC'\n" +
                "GROUP BY n.nspname, c.relname, u.rolname\n" +
                "ORDER BY u.rolname, n.nspname, c.relname";

            // This is not aggregated, so one GRANT EXECUTE is emitted per ACL entry. The argument
            // list is included so that overloaded routines stay distinct.
            String functionPrivsSql = "SELECT \n" +
                "    'GRANT EXECUTE ON ' ||\n" +
                "    CASE \n" +
                "        WHEN p.prokind = 'p' THEN 'PROCEDURE'\n" +
                "        ELSE 'FUNCTION'\n" +
                "    END || ' \"' || n.nspname || '\".\"' || p.proname || '\"(' || \n" +
                "    pg_get_function_identity_arguments(p.oid) || ') TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN (a.acl::text ~ '=[^/]*\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_proc p\n" +
                "JOIN pg_namespace n ON p.pronamespace = n.oid\n" +
                "CROSS JOIN LATERAL unnest(p.proacl) AS a(acl)\n" +
                "JOIN pg_roles u ON (a.acl::text ~ ('^' || u.rolname || '='))\n" +
                "WHERE " + polarInternalSchemaExclusionSql("n.nspname") + "\n" +
                "  AND u.rolname != 'PUBLIC'\n" +
                "  AND n.nsppkgns = 0\n" +
                "ORDER BY u.rolname, n.nspname, p.proname";

            // Grants to the type's own owner are excluded.
            String typePrivsSql = "SELECT \n" +
                "    'GRANT USAGE ON TYPE \"' || n.nspname || '\".\"' || t.typname || '\" TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN (a.acl::text ~ '=[^/]*\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_type t\n" +
                "JOIN pg_namespace n ON t.typnamespace = n.oid\n" +
                "CROSS JOIN LATERAL unnest(t.typacl) AS a(acl)\n" +
                "JOIN pg_roles u ON (a.acl::text ~ ('^' || u.rolname || '='))\n" +
                "WHERE " + polarInternalSchemaExclusionSql("n.nspname") + "\n" +
                "  AND t.typacl IS NOT NULL\n" +
                "  AND u.rolname != 'PUBLIC'\n" +
                "  AND u.rolname != t.typowner::regrole::text\n" +
                "ORDER BY u.rolname, n.nspname, t.typname";

            String[] grantQueries = {tablePrivsSql, sequencePrivsSql, matviewPrivsSql, functionPrivsSql, typePrivsSql};

            // Keys from every category are gathered before any revoke. A revoke decision therefore
            // sees the full source set.
            Set<String> sourcePrivileges = new HashSet<>();
            for (String grantQuery : grantQueries) {
                sourcePrivileges.addAll(collectGrantKeysFromSource(sourceConn, grantQuery));
            }
            Map<String, ObjectPrivilegeRecord> existingPrivilegeRecords = loadExistingObjectPrivileges(
                    polarConn,
                    loadManagedPrincipals(sourceConn, false),
                    null);
            revokeMissingObjectPrivileges(polarConn, existingPrivilegeRecords, sourcePrivileges);
            Set<String> existingPrivileges = new HashSet<>(existingPrivilegeRecords.keySet());
            existingPrivileges.retainAll(sourcePrivileges);

            // Each category is cloned separately, but all of them share one skip set.
            for (String grantQuery : grantQueries) {
                executeAndCloneWithSkip(sourceConn, polarConn, grantQuery, existingPrivileges);
            }
        }
    }

    // Syncs role grants: revokes destination grants missing on the source, then clones the source grants
    private static void grantRoleToUser(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // Only grantees are filtered to non-system users and roles. The granted role is not
            // filtered. Names are written unquoted.
            querySql = "WITH NON_ORACLE_USERS_AND_ROLES AS (\n" +
                    "    SELECT USERNAME AS NAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                    "    UNION\n" +
                    "    SELECT ROLE AS NAME FROM DBA_ROLES WHERE " + oracleNonSystemRolesPredicate("") + "\n" +
                    "),\n" +
                    "FILTERED_ROLE_PRIVS AS (\n" +
                    "    SELECT \n" +
                    "        GRANTEE,\n" +
                    "        GRANTED_ROLE,\n" +
                    "        ADMIN_OPTION\n" +
                    "    FROM DBA_ROLE_PRIVS\n" +
                    "    WHERE GRANTEE IN (SELECT NAME FROM NON_ORACLE_USERS_AND_ROLES)\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    CASE \n" +
                    "        WHEN ADMIN_OPTION = 'YES' THEN\n" +
                    "            'GRANT ' || GRANTED_ROLE || ' TO ' || GRANTEE || ' WITH ADMIN OPTION;'\n" +
                    "        ELSE\n" +
                    "            'GRANT ' || GRANTED_ROLE || ' TO ' || GRANTEE || ';'\n" +
                    "    END AS DDL_SCRIPT\n" +
                    "FROM FILTERED_ROLE_PRIVS\n" +
                    "ORDER BY GRANTEE, GRANTED_ROLE";
        } else {
            // Built-in pg_ roles are excluded on both the granted and the member side.
            querySql = "SELECT \n"
                    + "    'GRANT \"' || role.rolname || '\" TO \"' || member.rolname || '\"' ||\n"
                    + "    CASE \n"
                    + "        WHEN admin_option THEN ' WITH ADMIN OPTION'\n"
                    + "        ELSE ''\n"
                    + "    END || ';' AS ddl_script\n"
                    + "FROM pg_auth_members am\n"
                    + "JOIN pg_roles role ON am.roleid = role.oid\n"
                    + "JOIN pg_roles member ON am.member = member.oid\n"
                    + "WHERE role.rolname NOT LIKE 'pg_%'\n"
                    + "  AND member.rolname NOT LIKE 'pg_%'\n"
                    + "ORDER BY member.rolname, role.rolname";
        }

        Set<String> sourceRoleGrants = collectGrantKeysFromSource(sourceConn, querySql);
        // Destination grants of roles that do not appear in this set are not revoked.
        Set<String> sourceRoleNames = loadManagedPrincipals(sourceConn, true);
        // This must run before the load below. POLAR_ROLE_CASE is read there and in the revoke to
        // resolve destination names.
        ensurePolarRealCaseLoaded(polarConn);
        Set<String> existingRoleGrants = loadExistingRoleGrants(polarConn, loadManagedPrincipals(sourceConn, false), sourceRoleNames, POLAR_ROLE_CASE);
        // The key includes the admin option. A grant that differs only in that option, such as
        // APP|BOB|YES on the destination against APP|BOB|NO on the source, is revoked here. The
        // clone step then grants it again without the option.
        revokeMissingRoleGrants(polarConn, existingRoleGrants, sourceRoleGrants, POLAR_ROLE_CASE);
        existingRoleGrants.retainAll(sourceRoleGrants);
        executeAndCloneWithSkip(sourceConn, polarConn, querySql, existingRoleGrants);
    }

    /**
     * Parses a GRANT role SQL into a canonical key: GRANTED_ROLE|GRANTEE|ADMIN_OPTION.
     * Returns null if the SQL cannot be parsed.
     */
    private static String parseRoleGrantKey(String grantSql) {
        if (grantSql == null) return null;
        String sql = grantSql.trim();

        // Remove trailing semicolon
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }

        String adminOption = "NO";
        // Check for WITH ADMIN OPTION before regex matching
        if (sql.toUpperCase().endsWith("WITH ADMIN OPTION")) {
            adminOption = "YES";
            sql = sql.substring(0, sql.length() - "WITH ADMIN OPTION".length()).trim();
        }

        // Match: GRANT <role> TO <grantee>
        Pattern p = Pattern.compile("GRANT\\s+(\\S+)\\s+TO\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(sql);
        if (m.find()) {
             String role = stripQuotes(m.group(1)).trim().toUpperCase();
             String grantee = stripQuotes(m.group(2)).trim().toUpperCase();
            // This key has the same GRANTED_ROLE|GRANTEE|ADMIN_OPTION shape as the destination
            // keys from loadExistingRoleGrants.
            return role + "|" + grantee + "|" + adminOption;
        }
        return null;
    }

    /**
     * Loads existing role grants (GRANTED_ROLE|GRANTEE|ADMIN_OPTION) from the destination database
     * where the grantee is a managed user/role name.
     */
    private static Set<String> loadExistingRoleGrants(Connection polarConn, Set<String> managedPrincipals) throws Exception {
        return loadExistingRoleGrants(polarConn, managedPrincipals, null, null);
    }

    private static Set<String> loadExistingRoleGrants(Connection polarConn,
                                                      Set<String> managedPrincipals,
                                                      Set<String> sourceGrantedRoles) throws Exception {
        return loadExistingRoleGrants(polarConn, managedPrincipals, sourceGrantedRoles, null);
    }

    private static Set<String> loadExistingRoleGrants(Connection polarConn,
                                                      Set<String> managedPrincipals,
                                                      Set<String> sourceGrantedRoles,
                                                      Map<String, String> targetRoleCase) throws Exception {
        Set<String> existing = new HashSet<>();
        // The destination's dba_role_privs is read whatever the source type. Values are
        // upper-cased so that they compare with the parsed source keys.
        String query = "SELECT granted_role, grantee, admin_option FROM dba_role_privs";
        try (Statement stmt = polarConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String grantee = rs.getString("grantee").trim().toUpperCase();
                String grantedRole = rs.getString("granted_role").trim().toUpperCase();
                // Grants whose grantee is outside the managed principals are never loaded, so they
                // are never revoked.
                if (!isManagedRoleGrant(managedPrincipals, sourceGrantedRoles, targetRoleCase, grantee, grantedRole)) {
                    continue;
                }
                existing.add(grantedRole + "|" + grantee + "|" + rs.getString("admin_option").trim().toUpperCase());
            }
        }
        debugLogger.info("Loaded {} existing role grants from destination for revoke sync.", existing.size());
        return existing;
    }

    private static boolean isManagedRoleGrant(Set<String> managedPrincipals,
                                              Set<String> sourceRoleNames,
                                              Map<String, String> targetRoleCase,
                                              String grantee,
                                              String grantedRole) {
        // A null role set or a null case map switches that filter off. With a case map, both names
        // must exist on the destination.
        return managedPrincipals.contains(normalizedIdentifier(grantee))
                && (sourceRoleNames == null || sourceRoleNames.contains(normalizedIdentifier(grantedRole)))
                && (targetRoleCase == null
                || (targetRoleCase.containsKey(normalizedIdentifier(grantee))
                && targetRoleCase.containsKey(normalizedIdentifier(grantedRole))));
    }

    /**
     * Revokes role grants present on destination but missing from source.
     */
    private static void revokeMissingRoleGrants(Connection polarConn, Set<String> existing, Set<String> source,
                                                Map<String, String> targetRoleCase) throws Exception {
        try (Statement stmt = polarConn.createStatement()) {
            int revokedCount = 0;
            for (String key : existing) {
                if (source.contains(key)) continue;
                // A limit of -1 keeps trailing empty fields. Malformed keys with fewer than three
                // parts are skipped.
                String[] parts = key.split("\\|", -1);
                if (parts.length < 3) continue;
                // key format: GRANTED_ROLE|GRANTEE|ADMIN_OPTION
                String ddl = buildRoleRevokeDdl(parts[0], parts[1], targetRoleCase);
                // A null result means a name is missing from the destination case map. The grant
                // is logged and skipped rather than failing.
                if (ddl == null) {
                    logExecutionSkip("Skip role revoke; role not present on target: " + parts[0] + " FROM " + parts[1]);
                    continue;
                }
                debugLogger.debug("Executing SQL on Destination: {}", ddl);
                try {
                    stmt.executeUpdate(ddl);
                    logExecutionSuccess(ddl);
                    revokedCount++;
                } catch (Exception e) {
                    logExecutionError(ddl, e.getMessage());
                }
            }
            debugLogger.info("Role grant revoke summary: {} executed.", revokedCount);
        }
    }

    /**
     * Builds the REVOKE DDL for a role grant.
     * <p>
     * With a target case map, the role and grantee are resolved to their names on the target database.
     * Returns {@code null} if either principal is not present in that map.
     */
    static String buildRoleRevokeDdl(String grantedRole, String grantee, Map<String, String> targetRoleCase) {
        // Without a case map, the given names are quoted exactly as they are passed in.
        if (targetRoleCase == null) {
            return "REVOKE " + quoteIdent(grantedRole) + " FROM " + quoteIdent(grantee) + ";";
        }

        // Lookup uses the normalized name. The statement uses the exact-case destination name
        // stored for it.
        String targetGrantedRole = targetRoleCase.get(normalizedIdentifier(grantedRole));
        String targetGrantee = targetRoleCase.get(normalizedIdentifier(grantee));
        if (targetGrantedRole == null || targetGrantee == null) {
            return null;
        }
        return "REVOKE " + quoteIdent(targetGrantedRole) + " FROM " + quoteIdent(targetGrantee) + ";";
    }

    /**
     * Emits one ALTER USER ... DEFAULT ROLE statement per grantee. If no granted role is default
     * it emits NONE, if every one is it emits ALL, and otherwise it emits the comma list. For
     * example, roles A, B and C with A and B default give "DEFAULT ROLE A, B". LISTAGG and
     * string_agg skip the NULLs the CASE yields for non-default roles.
     */
    private static void setDefaultRole(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        // Objects.equals compares the boxed Integer values and tolerates null. Any value other
        // than DB_TYPE_ORACLE takes the PG branch.
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "WITH user_list AS (\n" +
                    "    -- 获取需要处理的用户/角色列表\n" +
                    "    SELECT ROLE AS name FROM DBA_ROLES WHERE " + oracleNonSystemRolesPredicate("") + "\n" +
                    "    UNION\n" +
                    "    SELECT USERNAME AS name FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                    "),\n" +
                    "role_stats AS (\n" +
                    "    -- 统计每个用户的角色情况\n" +
                    "    SELECT \n" +
                    "        GRANTEE,\n" +
                    "        COUNT(*) AS total_roles,\n" +
                    "        SUM(CASE WHEN DEFAULT_ROLE = 'YES' THEN 1 ELSE 0 END) AS default_roles,\n" +
                    "        LISTAGG(CASE WHEN DEFAULT_ROLE = 'YES' THEN GRANTED_ROLE END, ', ') \n" +
                    "            WITHIN GROUP (ORDER BY GRANTED_ROLE) AS default_role_list\n" +
                    "    FROM DBA_ROLE_PRIVS\n" +
                    "    WHERE GRANTEE IN (SELECT name FROM user_list)\n" +
                    "      AND GRANTEE NOT IN ('PDBADMIN')\n" +
                    "    GROUP BY GRANTEE\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    'ALTER USER ' || GRANTEE || ' DEFAULT ROLE ' || \n" +
                    "    CASE \n" +
                    "        WHEN default_roles = 0 THEN 'NONE'\n" +
                    "        WHEN default_roles = total_roles THEN 'ALL'\n" +
                    "        ELSE default_role_list\n" +
                    "    END || ';' AS ddl_script\n" +
                    "FROM role_stats\n" +
                    "ORDER BY GRANTEE";
        } else {
            // The PG branch double-quotes grantee names. The Oracle branch emits them unquoted.
            querySql = "WITH role_stats AS (\n" +
                    "    SELECT \n" +
                    "        grantee,\n" +
                    "        COUNT(*) AS total_roles,\n" +
                    "        SUM(CASE WHEN default_role = 'YES' THEN 1 ELSE 0 END) AS default_roles,\n" +
                    "        string_agg(\n" +
                    "            CASE WHEN default_role = 'YES' THEN granted_role END, \n" +
                    "            ', ' ORDER BY granted_role\n" +
                    "        ) AS default_role_list\n" +
                    "    FROM dba_role_privs\n" +
                    "    GROUP BY grantee\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    'ALTER USER \"' || grantee || '\" DEFAULT ROLE ' || \n" +
                    "    CASE \n" +
                    "        WHEN default_roles = 0 THEN 'NONE'\n" +
                    "        WHEN default_roles = total_roles THEN 'ALL'\n" +
                    "        ELSE default_role_list\n" +
                    "    END || ';' AS ddl_script\n" +
                    "FROM role_stats\n" +
                    "WHERE total_roles > 0\n" +
                    "ORDER BY grantee";
        }
        executeAndClone(sourceConn, polarConn, querySql);
    }

    /**
     * Verify functions are created first because the profiles below name them in
     * PASSWORD_VERIFY_FUNCTION. Profiles must exist before users are assigned to them at the end.
     */
    private static void createProfiles(Connection sourceConn, Connection polarConn) throws Exception {
        // functions
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // DBA_SOURCE stores the body from "FUNCTION ..." onward, so lines are joined in LINE
            // order and prefixed with CREATE OR REPLACE. Limits of 'NULL' and the two built-in
            // verify functions are skipped.
            querySql = "SELECT 'CREATE OR REPLACE ' || LISTAGG(TEXT, CHR(10)) WITHIN GROUP (ORDER BY LINE) AS ddl_script\n" +
                "FROM DBA_SOURCE\n" +
                "WHERE NAME IN (\n" +
                "    SELECT DISTINCT LIMIT \n" +
                "    FROM DBA_PROFILES \n" +
                "    WHERE RESOURCE_NAME = 'PASSWORD_VERIFY_FUNCTION' \n" +
                "      AND LIMIT IS NOT NULL \n" +
                "      AND LIMIT <> 'NULL'\n" +
                "      AND LIMIT NOT IN ('ORA12C_VERIFY_FUNCTION', 'ORA12C_STIG_VERIFY_FUNCTION')\n" +
                ")\n" +
                "AND TYPE = 'FUNCTION'\n" +
                "AND OWNER = 'SYS'\n" +
                "GROUP BY NAME, TYPE, OWNER";
            executeAndCloneProfile(sourceConn, polarConn, querySql);
        } else {
            // pfpasswordverifyfunction is a function oid, and 0 means no function. GROUP BY emits
            // a function once even when several profiles share it.
            querySql = "SELECT pg_get_functiondef(pfpasswordverifyfunction) AS ddl_script\n" +
                "FROM pg_profile\n" +
                "WHERE pfpasswordverifyfunction != 0\n" +
                "GROUP BY pfpasswordverifyfunction";
            executeAndClone(sourceConn, polarConn, querySql);
        }

        // profiles
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // DEFAULT and the built-in profiles are not created here. DEFAULT is altered in the
            // next step instead.
            querySql = "SELECT DISTINCT 'CREATE PROFILE ' || PROFILE || ' LIMIT '\n" +
                "         || LISTAGG(RESOURCE_NAME || ' ' || LIMIT, ' ') WITHIN GROUP (ORDER BY RESOURCE_NAME)\n" +
                "         || ';' AS ddl_script\n" +
                "  FROM DBA_PROFILES WHERE RESOURCE_NAME IN (\n" +
                "'PASSWORD_LIFE_TIME',\n" +
                "'PASSWORD_REUSE_TIME',\n" +
                "'PASSWORD_REUSE_MAX',\n" +
                "'PASSWORD_VERIFY_FUNCTION',\n" +
                "'PASSWORD_GRACE_TIME',\n" +
                "'PASSWORD_LOCK_TIME',\n" +
                "'FAILED_LOGIN_ATTEMPTS'\n" +
                ") AND PROFILE NOT IN ('DEFAULT', 'ORA_CIS_PROFILE', 'ORA_STIG_PROFILE', 'MONITORING_PROFILE')\n" +
                "GROUP BY PROFILE";
        } else {
            // PG
            querySql = "SELECT \n" +
                    "    'CREATE PROFILE \"' || pfname || '\" LIMIT ' ||\n" +
                    "    CASE \n" +
                    "        WHEN pffailedloginattempts = -1 THEN 'FAILED_LOGIN_ATTEMPTS UNLIMITED '\n" +
                    "        WHEN pffailedloginattempts != -1 THEN 'FAILED_LOGIN_ATTEMPTS ' || pffailedloginattempts || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlifetime = -1 THEN 'PASSWORD_LIFE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlifetime != -1 THEN 'PASSWORD_LIFE_TIME ' || ROUND(pfpasswordlifetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusetime = -1 THEN 'PASSWORD_REUSE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordreusetime != -1 THEN 'PASSWORD_REUSE_TIME ' || ROUND(pfpasswordreusetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusemax = -1 THEN 'PASSWORD_REUSE_MAX UNLIMITED '\n" +
                    "        WHEN pfpasswordreusemax != -1 THEN 'PASSWORD_REUSE_MAX ' || pfpasswordreusemax || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlocktime = -1 THEN 'PASSWORD_LOCK_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlocktime != -1 THEN 'PASSWORD_LOCK_TIME ' || ROUND(pfpasswordlocktime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordgracetime = -1 THEN 'PASSWORD_GRACE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordgracetime != -1 THEN 'PASSWORD_GRACE_TIME ' || ROUND(pfpasswordgracetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordverifyfunction != 0 THEN \n" +
                    "            'PASSWORD_VERIFY_FUNCTION ' || \n" +
                    "            (SELECT proname \n" +
                    "             FROM pg_proc \n" +
                    "             WHERE oid = pfpasswordverifyfunction) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM pg_profile\n" +
                    "WHERE pfname NOT IN ('default')\n" +
                    "ORDER BY pfname";
        }
        executeAndCloneSkippingExistingProfiles(sourceConn, polarConn, querySql);

        // DEFAULT already exists on the target, so its limits are applied with ALTER rather than
        // CREATE.
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "SELECT DISTINCT 'ALTER PROFILE DEFAULT LIMIT '\n" +
                "         || LISTAGG(RESOURCE_NAME || ' ' || LIMIT, ' ') WITHIN GROUP (ORDER BY RESOURCE_NAME)\n" +
                "         || ';' AS ddl_script\n" +
                "  FROM DBA_PROFILES WHERE RESOURCE_NAME IN (\n" +
                "'PASSWORD_LIFE_TIME',\n" +
                "'PASSWORD_REUSE_TIME',\n" +
                "'PASSWORD_REUSE_MAX',\n" +
                "'PASSWORD_VERIFY_FUNCTION',\n" +
                "'PASSWORD_GRACE_TIME',\n" +
                "'PASSWORD_LOCK_TIME',\n" +
                "'FAILED_LOGIN_ATTEMPTS'\n" +
                ") AND PROFILE = 'DEFAULT'\n" +
                "GROUP BY PROFILE";
        } else {
            // PG
            querySql = "SELECT \n" +
                    "    'ALTER PROFILE \"default\" LIMIT ' ||\n" +
                    "    CASE \n" +
                    "        WHEN pffailedloginattempts = -1 THEN 'FAILED_LOGIN_ATTEMPTS UNLIMITED '\n" +
                    "        WHEN pffailedloginattempts != -1 THEN 'FAILED_LOGIN_ATTEMPTS ' || pffailedloginattempts || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlifetime = -1 THEN 'PASSWORD_LIFE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlifetime != -1 THEN 'PASSWORD_LIFE_TIME ' || ROUND(pfpasswordlifetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusetime = -1 THEN 'PASSWORD_REUSE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordreusetime != -1 THEN 'PASSWORD_REUSE_TIME ' || ROUND(pfpasswordreusetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusemax = -1 THEN 'PASSWORD_REUSE_MAX UNLIMITED '\n" +
                    "        WHEN pfpasswordreusemax != -1 THEN 'PASSWORD_REUSE_MAX ' || pfpasswordreusemax || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlocktime = -1 THEN 'PASSWORD_LOCK_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlocktime != -1 THEN 'PASSWORD_LOCK_TIME ' || ROUND(pfpasswordlocktime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordgracetime = -1 THEN 'PASSWORD_GRACE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordgracetime != -1 THEN 'PASSWORD_GRACE_TIME ' || ROUND(pfpasswordgracetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordverifyfunction != 0 THEN \n" +
                    "            'PASSWORD_VERIFY_FUNCTION ' || \n" +
                    "            (SELECT proname \n" +
                    "             FROM pg_proc \n" +
                    "             WHERE oid = pfpasswordverifyfunction) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM pg_profile\n" +
                    "WHERE pfname = 'default'";
        }
        executeAndClone(sourceConn, polarConn, querySql);

        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // Users on the built-in profiles skipped above are left out, since those profiles are
            // not created on the target.
            querySql = "SELECT 'ALTER USER ' || USERNAME || ' PROFILE ' || PROFILE || ';' AS ddl_script\n" +
                    "FROM DBA_USERS\n" +
                    "WHERE PROFILE NOT IN ('ORA_CIS_PROFILE', 'ORA_STIG_PROFILE', 'MONITORING_PROFILE')\n" +
                    "  AND " + oracleNonSystemUsersPredicate("") + "\n" +
                    "ORDER BY USERNAME";
        } else {
            // PG
            querySql = "SELECT 'ALTER USER \"' || USERNAME || '\" PROFILE \"' || PROFILE || '\";' AS ddl_script\n" +
                    "FROM DBA_USERS\n" +
                    "WHERE PROFILE IS NOT NULL AND PROFILE != ''\n" +
                    "ORDER BY USERNAME";
        }
        executeAndClone(sourceConn, polarConn, querySql);
    }

    /**
     * Order matters here: schemas first, then object DDL, then grants on those objects, then
     * synonyms. Each step needs what the earlier ones create.
     */
    public static void migrateObjects(Connection sourceConn, Connection polarConn) throws Exception {
        // 预先创建所有需要的schema（非DIRECTORY类型）
        if (GlobalConfig.OBJECTS == null || GlobalConfig.OBJECTS.isEmpty()) {
            throw new Exception("Please specify objects_to_migrate in config file");
        }
        for (GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            // DIRECTORY entries are not owned by a schema. QUEUE entries are handled by
            // migrateQueueObject, so neither gets a schema created here.
            if (obj.schema != null && !obj.schema.isEmpty() && !"DIRECTORY".equals(obj.type)
                    && !"QUEUE".equalsIgnoreCase(obj.type)) {
                createSchemaIfNotExists(polarConn, obj.schema);
            }
        }

        for(GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            if ("QUEUE".equalsIgnoreCase(obj.type)) {
                migrateQueueObject(sourceConn, polarConn, obj);
                continue;
            }

            List<String> conditions = new ArrayList<>();

            // Directories are looked up without OWNER, so a configured schema must not narrow the
            // search for them.
            if (obj.schema != null && !obj.schema.isEmpty() && !"DIRECTORY".equals(obj.type)) {
                conditions.add("OWNER = " + quoteLiteral(obj.schema));
            }

            if (obj.type != null && !obj.type.isEmpty()) {
                conditions.add("OBJECT_TYPE = " + quoteLiteral(obj.type));
            }

            if (obj.name != null && !obj.name.isEmpty()) {
                // One name uses equality and several use IN. Both are quoted through quoteLiteral.
                if (obj.name.size() == 1) {
                    conditions.add("OBJECT_NAME = " + quoteLiteral(obj.name.get(0)));
                } else {
                    StringBuilder nameInClause = new StringBuilder();
                    nameInClause.append("OBJECT_NAME IN (");
                    for (int i = 0; i < obj.name.size(); i++) {
                        if (i > 0) nameInClause.append(", ");
                        nameInClause.append(quoteLiteral(obj.name.get(i)));
                    }
                    nameInClause.append(")");
                    conditions.add(nameInClause.toString());
                }
            }

            // Guards against a query with no WHERE terms, which would clone every object in
            // DBA_OBJECTS.
            if (conditions.isEmpty()) {
                throw new Exception("At least one of schema, type or name must be specified for object migration");
            }

            String baseCondition = String.join(" AND ", conditions);

            if (!obj.blacklist.isEmpty()) {
                StringBuilder blacklistInClause = new StringBuilder();
                blacklistInClause.append("OBJECT_NAME NOT IN (");
                for (int i = 0; i < obj.blacklist.size(); i++) {
                    if (i > 0) blacklistInClause.append(", ");
                    blacklistInClause.append(quoteLiteral(obj.blacklist.get(i)));
                }
                blacklistInClause.append(")");
                baseCondition = baseCondition + " AND " + blacklistInClause.toString();
            }

            String querySql;
            if ("DIRECTORY".equals(obj.type)) {
                // dbms_metadata.get_ddl expects underscores in type names, e.g. "PACKAGE BODY"
                // becomes "PACKAGE_BODY". Directories are fetched without the owner argument.
                querySql = "SELECT dbms_metadata.get_ddl(REPLACE(OBJECT_TYPE, ' ', '_'), OBJECT_NAME) ddl_script FROM DBA_OBJECTS WHERE " + baseCondition;
            } else {
                querySql = "SELECT dbms_metadata.get_ddl(REPLACE(OBJECT_TYPE, ' ', '_'), OBJECT_NAME, OWNER) ddl_script FROM DBA_OBJECTS WHERE " + baseCondition;
            }

            if ("TABLE".equals(obj.type)) {
                executeAndCloneSystemTable(sourceConn, polarConn, querySql);
            } else {
                executeAndClone(sourceConn, polarConn, querySql);
            }
        }

        // privileges
        if (!GlobalConfig.OBJECTS.isEmpty()) {
            for(GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
                // With no names, the loop runs once with a null name, so the grant query covers
                // the whole schema and type. The (String) cast is needed to get a list holding one
                // null; without it the null would be passed as the varargs array itself.
                List<String> namesToProcess = obj.name.isEmpty() ?
                    Arrays.asList((String)null) :
                    obj.name;

                for (String singleName : namesToProcess) {
                    List<String> conditions = new ArrayList<>();

                    // As in the object query, a configured schema does not narrow DIRECTORY.
                    if (obj.schema != null && !obj.schema.isEmpty() && !"DIRECTORY".equals(obj.type)) {
                        conditions.add("p.OWNER = " + quoteLiteral(obj.schema));
                    }

                    if (singleName != null && !singleName.isEmpty()) {
                        conditions.add("p.TABLE_NAME = " + quoteLiteral(singleName));
                    }

                    if (obj.type != null && !obj.type.isEmpty()) {
                        conditions.add("o.OBJECT_TYPE = " + quoteLiteral(obj.type));
                    }

                    if (conditions.isEmpty()) {
                        throw new Exception("At least one of schema, type or name must be specified for privilege migration");
                    }

                    String baseCondition = String.join(" AND ", conditions);

                    if (!obj.blacklist.isEmpty()) {
                        StringBuilder blacklistInClause = new StringBuilder();
                        blacklistInClause.append("p.TABLE_NAME NOT IN (");
                        for (int i = 0; i < obj.blacklist.size(); i++) {
                            if (i > 0) blacklistInClause.append(", ");
                            blacklistInClause.append(quoteLiteral(obj.blacklist.get(i)));
                        }
                        blacklistInClause.append(")");
                        baseCondition = baseCondition + " AND " + blacklistInClause;
                    }

                    // This query uses Oracle syntax. Oracle treats NULL as an empty string in ||,
                    // so a CASE without ELSE simply adds nothing. That covers the object-type
                    // prefix for anything other than procedures and functions, and WITH GRANT
                    // OPTION when the grant is not grantable. Owner and object name are
                    // double-quoted, while the grantee is emitted as stored.
                    String querySql = "SELECT \n" +
                            "    'GRANT ' || p.PRIVILEGE || ' ON ' || \n" +
                            "    CASE WHEN o.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION') THEN o.OBJECT_TYPE || ' ' END ||\n" +
                            "    '\"' || p.OWNER || '\".\"' || p.TABLE_NAME || '\" TO ' || p.GRANTEE ||\n" +
                            "    CASE WHEN p.GRANTABLE = 'YES' THEN ' WITH GRANT OPTION' END ||\n" +
                            "    ';' AS ddl_script\n" +
                            "FROM DBA_TAB_PRIVS p\n" +
                            "JOIN DBA_OBJECTS o ON p.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = p.OWNER\n" +
                            "WHERE " + baseCondition + "\n" +
                            "AND p.TABLE_NAME NOT LIKE 'BIN$%' \n" +
                            "ORDER BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.PRIVILEGE, p.GRANTABLE";
                    executeAndClone(sourceConn, polarConn, querySql);
                }
            }
        }

        // Create synonyms for migrated objects
        createSynonymsForMigratedObjects(sourceConn, polarConn);
    }

    /**
     * Returns a condition on DBA_QUEUES aliased as q. When schema, names and blacklist are all
     * empty it returns "1 = 1", so callers can always append it after AND.
     */
    public static String buildQueueFilter(GlobalConfig.DatabaseObject obj) {
        List<String> conditions = new ArrayList<>();
        if (obj.schema != null && !obj.schema.isEmpty()) {
            conditions.add("q.OWNER = " + quoteLiteral(obj.schema));
        }
        if (obj.name != null && !obj.name.isEmpty()) {
            StringBuilder names = new StringBuilder("q.NAME IN (");
            for (int i = 0; i < obj.name.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(quoteLiteral(obj.name.get(i)));
            }
            conditions.add(names.append(")").toString());
        }
        if (obj.blacklist != null && !obj.blacklist.isEmpty()) {
            StringBuilder names = new StringBuilder("q.NAME NOT IN (");
            for (int i = 0; i < obj.blacklist.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(quoteLiteral(obj.blacklist.get(i)));
            }
            conditions.add(names.append(")").toString());
        }
        return conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
    }

    /**
     * Builds DDL for the object types used as queue payloads. The type must exist on the target
     * before its queue tables can be created. OBJECT_TYPE holds "OWNER.TYPE" and is split at the
     * first dot, so "APP.MSG_T" gives owner APP and name MSG_T. Entries without a dot, and types
     * owned by SYS or SYSTEM, are dropped. DISTINCT emits each shared type once.
     */
    public static String buildQueuePayloadTypeDdlQuery(String filter) {
        return "SELECT dbms_metadata.get_ddl('TYPE', t.type_name, t.type_owner) ddl_script FROM (" +
                "SELECT DISTINCT SUBSTR(qt.OBJECT_TYPE, INSTR(qt.OBJECT_TYPE, '.') + 1) type_name, " +
                "SUBSTR(qt.OBJECT_TYPE, 1, INSTR(qt.OBJECT_TYPE, '.') - 1) type_owner " +
                "FROM DBA_QUEUE_TABLES qt " +
                "WHERE TRIM(qt.TYPE) = 'OBJECT' " +
                "AND qt.OBJECT_TYPE IS NOT NULL " +
                "AND INSTR(qt.OBJECT_TYPE, '.') > 0 " +
                "AND SUBSTR(qt.OBJECT_TYPE, 1, INSTR(qt.OBJECT_TYPE, '.') - 1) NOT IN ('SYS', 'SYSTEM') " +
                "AND EXISTS (SELECT 1 FROM DBA_QUEUES q WHERE q.OWNER = qt.OWNER AND q.QUEUE_TABLE = qt.QUEUE_TABLE AND " +
                filter + ")) t ORDER BY t.type_owner, t.type_name";
    }

    /**
     * Doubles every single quote so the value can sit inside a SQL string literal, e.g. O'Brien
     * becomes 'O''Brien'. A null value becomes the literal 'null' through String.valueOf, not SQL
     * NULL.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private static void migrateQueueObject(Connection sourceConn, Connection polarConn, GlobalConfig.DatabaseObject obj)
            throws Exception {
        // The configured schema is created up front in lowercase, before any generated DDL runs. A
        // null or empty schema skips this step.
        if (obj.schema != null && !obj.schema.isEmpty()) {
            createQueueSchemaIfNotExists(polarConn, obj.schema);
        }

        String filter = buildQueueFilter(obj);

        String queueSchemas;
        String queuePayloadTypes;
        String queueTables;
        String queues;
        String startQueues;

        // GROUP BY yields one CREATE SCHEMA per owner, even when an owner has many queues.
        queueSchemas = "SELECT 'CREATE SCHEMA IF NOT EXISTS ' || LOWER(q.OWNER) || ';' ddl_script " +
                "FROM DBA_QUEUES q " +
                "WHERE " + filter + " " +
                "GROUP BY q.OWNER " +
                "ORDER BY q.OWNER";
        queuePayloadTypes = buildQueuePayloadTypeDdlQuery(filter);

        // Only queue tables that hold at least one queue matching the filter are emitted. Object
        // payloads use OBJECT_TYPE as stored, while other payload types are trimmed. Single quotes
        // in comments are doubled so the generated literal stays closed.
        queueTables = "SELECT 'CALL dbms_aqadm.create_queue_table(queue_table => ''' || LOWER(qt.OWNER) || '.' || LOWER(qt.QUEUE_TABLE) || ''', queue_payload_type => ''' || CASE WHEN TRIM(qt.TYPE) = 'OBJECT' THEN qt.OBJECT_TYPE ELSE TRIM(qt.TYPE) END || ''', multiple_consumers => ' || CASE WHEN TRIM(qt.RECIPIENTS) = 'MULTIPLE' THEN 'true' ELSE 'false' END || CASE WHEN qt.USER_COMMENT IS NULL THEN '' ELSE ', comment => ''' || REPLACE(qt.USER_COMMENT, '''', '''''') || '''' END || ');' ddl_script " +
                "FROM DBA_QUEUE_TABLES qt " +
                "WHERE EXISTS (SELECT 1 FROM DBA_QUEUES q " +
                "WHERE q.OWNER = qt.OWNER AND q.QUEUE_TABLE = qt.QUEUE_TABLE " +
                "AND " + filter + ") " +
                "ORDER BY qt.OWNER, qt.QUEUE_TABLE";

        // Queue types map to numbers: NORMAL_QUEUE gives 0, EXCEPTION_QUEUE gives 1,
        // NON_PERSISTENT_QUEUE gives 2, and anything else gives -1. A NULL MAX_RETRIES,
        // RETRY_DELAY or RETENTION becomes 0. For example, RETENTION 3600 with null retries yields
        // "max_retries => 0, ... retention_time => 3600".
        queues = "SELECT 'CALL dbms_aqadm.create_queue(queue_name => ''' || LOWER(q.OWNER) || '.' || LOWER(q.NAME) || ''', queue_table => ''' || LOWER(q.OWNER) || '.' || LOWER(q.QUEUE_TABLE) || ''', queue_type => ' || CASE TRIM(q.QUEUE_TYPE) WHEN 'NORMAL_QUEUE' THEN '0' WHEN 'EXCEPTION_QUEUE' THEN '1' WHEN 'NON_PERSISTENT_QUEUE' THEN '2' ELSE '-1' END || ', max_retries => ' || NVL(TO_CHAR(q.MAX_RETRIES), '0') || ', retry_delay => ' || NVL(TO_CHAR(q.RETRY_DELAY), '0') || ', retention_time => ' || NVL(TO_CHAR(q.RETENTION), '0') || CASE WHEN q.USER_COMMENT IS NULL THEN '' ELSE ', comment => ''' || REPLACE(q.USER_COMMENT, '''', '''''') || '''' END || ');' ddl_script " +
                "FROM DBA_QUEUES q " +
                "WHERE " + filter + " " +
                "ORDER BY q.OWNER, q.NAME";

        // Only queues with enqueue or dequeue enabled get a start_queue call. A queue with both
        // disabled stays stopped on the target.
        startQueues = "SELECT 'CALL dbms_aqadm.start_queue(queue_name => ''' || LOWER(q.OWNER) || '.' || LOWER(q.NAME) || ''', enqueue => ' || CASE WHEN TRIM(q.ENQUEUE_ENABLED) = 'YES' THEN 'true' ELSE 'false' END || ', dequeue => ' || CASE WHEN TRIM(q.DEQUEUE_ENABLED) = 'YES' THEN 'true' ELSE 'false' END || ');' ddl_script " +
                "FROM DBA_QUEUES q " +
                "WHERE " + filter + " " +
                "AND (TRIM(q.ENQUEUE_ENABLED) = 'YES' OR TRIM(q.DEQUEUE_ENABLED) = 'YES') " +
                "ORDER BY q.OWNER, q.NAME";

        // Order matters: queue tables refer to payload types, queues refer to queue tables, and
        // start_queue needs the queue to exist, so these must run in this sequence.
        executeAndClone(sourceConn, polarConn, queueSchemas);
        executeAndClone(sourceConn, polarConn, queuePayloadTypes);
        executeAndClone(sourceConn, polarConn, queueTables);
        executeAndClone(sourceConn, polarConn, queues);
        executeAndClone(sourceConn, polarConn, startQueues);
    }

    private static void createQueueSchemaIfNotExists(Connection polarConn, String sourceSchema) throws Exception {
        String schema = sourceSchema.toLowerCase(Locale.ROOT);
        try (Statement stmt = polarConn.createStatement()) {
            stmt.executeUpdate("CREATE SCHEMA IF NOT EXISTS " + schema);
        }
    }

    private static void grantSchemaUsage(Connection polarConn1, Connection polarConn2) throws Exception {
        // The public schema is skipped, and so are rows whose nsppkgns is not 0.
        String querySql =
                "SELECT 'GRANT USAGE ON SCHEMA \"' || nspname || '\" TO PUBLIC;' AS ddl_script " +
                        "FROM pg_namespace n " +
                        "WHERE " + polarInternalSchemaExclusionSql("nspname") + " " +
                        "AND nspname <> 'public' " +
                        "AND nsppkgns = 0 " +
                        "ORDER BY nspname";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, querySql);
    }

    private static void disableMigrateUser(Connection polarConn1, Connection polarConn2) throws Exception {
        // The generated statement names the user the query runs as. Once it is applied, that user
        // can no longer log in.
        String querySql =
                "SELECT 'ALTER USER \"' || current_user ||'\" NOLOGIN;' AS ddl_script ";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, querySql);
    }

    public static void migrateContexts(Connection sourceConn, Connection polarConn) throws Exception {
        List<String> specifiedContextNames = new ArrayList<>();
        for (GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            if ("CONTEXT".equalsIgnoreCase(obj.type) && obj.name != null) {
                specifiedContextNames.addAll(obj.name);
            }
        }

        // 构建 schema rename 映射 (源schema -> 目标schema)
        Map<String, String> schemaRenameMap = new HashMap<>();
        if (GlobalConfig.SCHEMA_RENAME_RULES != null) {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                // Both upper- and lower-case keys are stored so that an uppercase Oracle name or a
                // lowercase name both match. A mixed-case name misses both keys and falls back to
                // its lowercase form. If two rules share a source schema, the later rule wins.
                schemaRenameMap.put(rule.sourceSchema.toUpperCase(), rule.destSchema.toLowerCase());
                schemaRenameMap.put(rule.sourceSchema.toLowerCase(), rule.destSchema.toLowerCase());
            }
        }

        String queryContextSql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            queryContextSql = "SELECT c.namespace, c.schema, c.package, c.type " +
                    "FROM dba_context c JOIN dba_users u ON c.schema = u.username " +
                    "WHERE " + oracleNonSystemUsersPredicate("u");

            if (!specifiedContextNames.isEmpty()) {
                StringBuilder inClause = new StringBuilder(" AND c.namespace IN (");
                for (int i = 0; i < specifiedContextNames.size(); i++) {
                    if (i > 0) inClause.append(", ");
                    // Names are uppercased before matching, in both branches, so a pg_context
                    // entry stored in lowercase is not selected.
                    inClause.append("'").append(specifiedContextNames.get(i).toUpperCase()).append("'");
                }
                inClause.append(")");
                queryContextSql += inClause.toString();
            }
            queryContextSql += " ORDER BY c.namespace";
        } else {
            queryContextSql = "SELECT ctxname AS namespace, ctxschema AS schema, ctxpackage AS package, " +
                    "CASE ctxtype " +
                    "  WHEN 'g' THEN 'ACCESSED GLOBALLY' " +
                    "  WHEN 'e' THEN 'INITIALIZED EXTERNALLY' " +
                    "  ELSE '' END AS type " +
                    "FROM pg_context";

            if (!specifiedContextNames.isEmpty()) {
                StringBuilder inClause = new StringBuilder(" WHERE ctxname IN (");
                for (int i = 0; i < specifiedContextNames.size(); i++) {
                    if (i > 0) inClause.append(", ");
                    inClause.append("'").append(specifiedContextNames.get(i).toUpperCase()).append("'");
                }
                inClause.append(")");
                queryContextSql += inClause.toString();
            }
            queryContextSql += " ORDER BY ctxname";
        }

        debugLogger.debug("Querying contexts: {}", queryContextSql);

        Statement sourceStmt = null;
        ResultSet rs = null;
        Statement polarStmt = null;

        try {
            sourceStmt = sourceConn.createStatement();
            rs = sourceStmt.executeQuery(queryContextSql);
            polarStmt = polarConn.createStatement();

            while (rs.next()) {
                ProgressPrinter.tick();
                String namespace = rs.getString("namespace");
                String schema = rs.getString("schema");
                String pkg = rs.getString("package");
                String type = rs.getString("type");

                StringBuilder ddl = new StringBuilder();
                ddl.append("CREATE OR REPLACE CONTEXT \"").append(namespace).append("\"");
                ddl.append(" USING ");
                if (schema != null && !schema.isEmpty()) {
                    // 应用 schema rename 映射
                    String mappedSchema = schemaRenameMap.getOrDefault(schema, schema.toLowerCase());
                    ddl.append("\"").append(mappedSchema).append("\".");
                }
                ddl.append("\"").append(pkg).append("\"");

                // 设置访问模式: GLOBALLY 或 EXTERNALLY
                if (type != null) {
                    String upperType = type.trim().toUpperCase();
                    if (upperType.contains("GLOBALLY")) {
                        ddl.append(" ACCESSED GLOBALLY");
                    } else if (upperType.contains("EXTERNALLY")) {
                        ddl.append(" INITIALIZED EXTERNALLY");
                    }
                }

                String createContextSql = ddl.toString();
                debugLogger.debug("Executing on PolarDB: {}", createContextSql);

                // A failure is logged per context, and the loop continues with the next one.
                try {
                    polarStmt.executeUpdate(createContextSql);
                    logExecutionSuccess(createContextSql);
                } catch (Exception e) {
                    logExecutionError(createContextSql, e.getMessage());
                }
            }
        } finally {
            // Each close has its own try, so a failure closing one resource does not skip closing
            // the rest.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing ResultSet", e);
                }
            }
            if (sourceStmt != null) {
                try {
                    sourceStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing source statement", e);
                }
            }
            if (polarStmt != null) {
                try {
                    polarStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing polar statement", e);
                }
            }
        }
    }

    public static void migrateMviewIndexes(Connection sourceConn, Connection polarConn) throws Exception {
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            migrateMviewIndexesFromOracle(sourceConn, polarConn);
        } else if (Objects.equals(sourceDbType, DB_TYPE_POLARDB)) {
            migrateMviewIndexesFromPolarDB(sourceConn, polarConn);
        } else {
            // Any source type other than the two known ones is rejected.
            throw new Exception("migrate-mview-indexes 不支持当前源端数据库类型");
        }
    }

    private static void migrateMviewIndexesFromPolarDB(Connection sourceConn, Connection polarConn) throws Exception {
        Statement sourceStmt = null;
        ResultSet rs = null;
        Statement polarStmt = null;

        // 构建 schema rename 映射 (源schema -> 目标schema)
        Map<String, String> schemaRenameMap = new HashMap<>();
        if (GlobalConfig.SCHEMA_RENAME_RULES != null) {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                // Only lowercase keys are stored here, so a source schema whose name is not all
                // lowercase is never renamed.
                schemaRenameMap.put(rule.sourceSchema.toLowerCase(), rule.destSchema.toLowerCase());
            }
        }

        try {
            sourceStmt = createStatementForConnection(sourceConn);
            polarStmt = polarConn.createStatement();
            // These are session settings on polarStmt, so they must run before the loop to apply
            // to every index statement. polar_ddl_lock_timeout is given in milliseconds, so 5000
            // is 5 s.
            polarStmt.executeUpdate("SET statement_timeout = " + GlobalConfig.STATEMENT_TIMEOUT);
            debugLogger.debug("Set statement_timeout = {} for index creation", GlobalConfig.STATEMENT_TIMEOUT);
            polarStmt.executeUpdate("SET polar_enable_index_name_suffix_on_conflict = off");
            polarStmt.executeUpdate("SET polar_restrict_duplicate_index = on");
            debugLogger.debug("Set polar_enable_index_name_suffix_on_conflict=off, polar_restrict_duplicate_index=on");
            polarStmt.executeUpdate("SET polar_ddl_lock_timeout = 5000");
            debugLogger.debug("Set polar_ddl_lock_timeout = 5000ms (5s)");

            // 查询源端 PolarDB 物化视图索引
            String queryIndexSql =
                    "SELECT i.schemaname, i.indexname, i.indexdef " +
                            "FROM pg_indexes i " +
                            "JOIN pg_matviews mv ON i.schemaname = mv.schemaname AND i.tablename = mv.matviewname " +
                            "WHERE " + polarInternalSchemaExclusionSql("i.schemaname") + " " +
                            "ORDER BY i.schemaname, i.tablename, i.indexname";

            debugLogger.debug("Querying materialized view indexes from PolarDB source: {}", queryIndexSql);
            rs = sourceStmt.executeQuery(queryIndexSql);

            while (rs.next()) {
                ProgressPrinter.tick();
                String schemaName = rs.getString("schemaname");
                String indexName = rs.getString("indexname");
                String ddl = rs.getString("indexdef");

                // 查找目标 schema (支持 rename)
                String targetSchema = schemaRenameMap.getOrDefault(schemaName, schemaName);

                // 如果 schema 发生了重命名，修改 DDL 中的 schema 名称
                if (!targetSchema.equals(schemaName)) {
                    // Every occurrence is replaced, both bare "schema." and quoted "\"schema\"".
                    // With the rule sales -> crm, "ON sales.mv1" becomes "ON crm.mv1", but any
                    // other text containing "sales." changes as well.
                    ddl = ddl.replace(schemaName + ".", targetSchema + ".");
                    ddl = ddl.replace("\"" + schemaName + "\"", "\"" + targetSchema + "\"");
                }

                // The owner is the source schema name even when the schema was renamed.
                String targetOwner = schemaName;

                debugLogger.debug("Executing on PolarDB: {}", ddl);

                try {
                    polarStmt.executeUpdate(ddl);
                    logExecutionSuccess(ddl);

                    // 修改索引 owner 为与源 schema 同名的用户
                    String alterOwnerSql = "ALTER INDEX \"" + targetSchema + "\".\"" + indexName + "\" OWNER TO \"" + targetOwner + "\"";
                    // A failed owner change is logged on its own. The index it follows has already
                    // been created and stays in place.
                    try {
                        polarStmt.executeUpdate(alterOwnerSql);
                        debugLogger.debug("Changed index owner: {}", alterOwnerSql);
                    } catch (Exception ownerEx) {
                        logExecutionError(alterOwnerSql, ownerEx.getMessage());
                    }
                } catch (Exception e) {
                    logExecutionError(ddl, e.getMessage());
                    // 如果是锁超时,输出完整的语句和错误信息,方便手动重试
                    String errMsg = e.getMessage();
                    // On a lock timeout the full statement and error are also printed to stdout so
                    // the index can be retried by hand. The loop carries on with the next index.
                    if (errMsg != null && errMsg.contains("lock timeout")) {
                        System.out.println(String.format("[锁超时] %s\n  原因: %s\n  请稍后手动重试该语句", ddl, errMsg));
                    }
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing ResultSet", e);
                }
            }
            if (sourceStmt != null) {
                try {
                    sourceStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing source statement", e);
                }
            }
            if (polarStmt != null) {
                try {
                    polarStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing polar statement", e);
                }
            }
        }
    }

    private static void migrateMviewIndexesFromOracle(Connection sourceConn, Connection polarConn) throws Exception {
        Statement sourceStmt = null;
        ResultSet rs = null;
        Statement polarStmt = null;

        // 构建schema重命名映射 (源Schema -> 目标Schema)
        Map<String, String> schemaRenameMap = new HashMap<>();
        if (GlobalConfig.SCHEMA_RENAME_RULES != null) {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                // Source keys are uppercased and targets lowercased, and the polarSchemaName lookup
                // below uppercases the owner, so matching ignores case. If two rules share a source
                // schema, the later rule wins.
                schemaRenameMap.put(rule.sourceSchema.toUpperCase(), rule.destSchema.toLowerCase());
            }
        }

        try {
            sourceStmt = createStatementForConnection(sourceConn);
            polarStmt = polarConn.createStatement();

            // 设置 PolarDB 语句超时时间（ms）
            polarStmt.executeUpdate("SET statement_timeout = " + GlobalConfig.STATEMENT_TIMEOUT);
            debugLogger.debug("Set statement_timeout = {} for index creation", GlobalConfig.STATEMENT_TIMEOUT);

            // 索引创建时的特殊处理
            // 1. 关闭索引名冲突时自动添加后缀，源端和目标索引名称保持一致
            polarStmt.executeUpdate("SET polar_enable_index_name_suffix_on_conflict = off");
            // 2. 限制创建重复索引
            polarStmt.executeUpdate("SET polar_restrict_duplicate_index = on");
            debugLogger.debug("Set polar_enable_index_name_suffix_on_conflict=off, polar_restrict_duplicate_index=on");
            // 3. 设置 DDL 锁超时时间为 5000ms
            polarStmt.executeUpdate("SET polar_ddl_lock_timeout = 5000");
            debugLogger.debug("Set polar_ddl_lock_timeout = 5000ms (5s)");
            
            // 查询所有物化视图的索引信息（排除 LOB 索引和 I_SNAP$_ 开头的索引）
            String queryIndexSql = "SELECT i.OWNER, i.INDEX_NAME, i.TABLE_NAME, i.UNIQUENESS, i.INDEX_TYPE, " +
                       "       c.CONSTRAINT_NAME, c.CONSTRAINT_TYPE, c.GENERATED " +
                       "FROM DBA_INDEXES i " +
                       "JOIN DBA_OBJECTS o ON i.TABLE_NAME = o.OBJECT_NAME AND i.TABLE_OWNER = o.OWNER " +
                       "LEFT JOIN DBA_CONSTRAINTS c ON i.INDEX_NAME = c.INDEX_NAME AND i.OWNER = c.OWNER " +
                       "WHERE o.OBJECT_TYPE = 'MATERIALIZED VIEW' " +
                       "  AND i.TABLE_OWNER IN (SELECT USERNAME FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + ") " +
                       "  AND i.INDEX_TYPE NOT IN ('LOB') " +
                       "  AND i.INDEX_NAME NOT LIKE 'I\\_SNAP$\\_%' ESCAPE '\\' " +
                       "ORDER BY i.TABLE_OWNER, i.TABLE_NAME, i.INDEX_NAME";

            debugLogger.debug("Querying materialized view indexes: {}", queryIndexSql);
            rs = sourceStmt.executeQuery(queryIndexSql);

            while (rs.next()) {
                ProgressPrinter.tick();
                String indexOwner = rs.getString("OWNER");
                String indexName = rs.getString("INDEX_NAME");
                String tableName = rs.getString("TABLE_NAME");
                String uniqueness = rs.getString("UNIQUENESS");
                String indexType = rs.getString("INDEX_TYPE");
                String constraintName = rs.getString("CONSTRAINT_NAME");
                String constraintType = rs.getString("CONSTRAINT_TYPE");
                String generated = rs.getString("GENERATED");

                // 跳过隐式生成的索引（GENERATED NAME 表示由 Oracle 自动生成的）
                if ("GENERATED NAME".equals(generated)) {
                    String skipMsg = String.format("跳过隐式索引: %s.%s (约束 %s)，该索引由 Oracle 自动生成，非用户显式创建，不迁移",
                            indexOwner, indexName, constraintName);
                    debugLogger.debug(skipMsg);
                    continue;
                }

                // 获取目标Schema名称（使用重命名规则映射）
                String polarSchemaName = schemaRenameMap.getOrDefault(
                    indexOwner.toUpperCase(), indexOwner.toLowerCase());

                // 所有者为源 Schema 名的小写
                String targetOwner = indexOwner.toLowerCase();

                String ddl;

                // 处理约束索引（主键和唯一键）
                if (constraintType != null && ("P".equals(constraintType) || "U".equals(constraintType))) {
                    String columnList = getIndexColumns(sourceConn, indexOwner, indexName);

                    // 主键索引：改写为 UNIQUE INDEX（PolarDB 不支持在物化视图上添加 PK 约束）。
                    // 注意：UNIQUE INDEX 允许 NULL 值，与原始主键的非空语义有差异。
                    if ("P".equals(constraintType)) {
                        String pkWarnMsg = String.format("注意: 物化视图 %s.%s 的主键约束 %s 被改写为 UNIQUE INDEX，" +
                                "因为 PolarDB 不支持对物化视图添加 PRIMARY KEY 约束。" +
                                "UNIQUE INDEX 允许 NULL 值，与原始 PK 的 NOT NULL 语义有差异。",
                                indexOwner, tableName, constraintName);
                        debugLogger.debug(pkWarnMsg);
                    }

                    // The schema and index names are double-quoted, so PolarDB keeps the exact
                    // case read from the source dictionary. The column list is inserted as
                    // returned.
                    ddl = "CREATE UNIQUE INDEX \"" + polarSchemaName + "\".\"" + indexName + "\" " +
                          "ON \"" + polarSchemaName + "\".\"" + tableName + "\"(" + columnList + ")";
                }
                // 处理函数索引
                else if ("FUNCTION-BASED NORMAL".equals(indexType)) {
                    // 含 || 的表达式各自加括号
                    String expressionList = getFunctionIndexExpressions(sourceConn, indexOwner, indexName, tableName);

                    ddl = "CREATE INDEX \"" + polarSchemaName + "\".\"" + indexName + "\" " +
                          "ON \"" + polarSchemaName + "\".\"" + tableName + "\"(" + expressionList + ")";
                }
                // 处理普通索引
                else {
                    String columnList = getIndexColumns(sourceConn, indexOwner, indexName);

                    // UNIQUENESS = 'UNIQUE' 表示唯一索引，必须保留
                    String uniqueKeyword = "UNIQUE".equals(uniqueness) ? "UNIQUE " : "";
                    ddl = "CREATE " + uniqueKeyword + "INDEX \"" + polarSchemaName + "\".\"" + indexName + "\" " +
                          "ON \"" + polarSchemaName + "\".\"" + tableName + "\"(" + columnList + ")";
                }

                // 执行DDL到PolarDB
                debugLogger.debug("Executing on PolarDB: {}", ddl);
                // A failing index is logged and the loop moves on. Failures in setup or in the
                // source query propagate to the caller.
                try {
                    polarStmt.executeUpdate(ddl);
                    logExecutionSuccess(ddl);

                    // 修改 INDEX 所有者（索引 DDL 执行后立即修改对象所有者）
                    String alterOwnerSql = "ALTER INDEX \"" + polarSchemaName + "\".\"" + indexName + "\" OWNER TO \"" + targetOwner + "\"";
                    // An owner change failure is logged only. The index created by the CREATE INDEX
                    // above stays in place.
                    try {
                        polarStmt.executeUpdate(alterOwnerSql);
                        debugLogger.debug("Changed index owner: {}", alterOwnerSql);
                    } catch (Exception ownerEx) {
                        // 修改所有者失败只记录错误，不中断执行流程
                        logExecutionError(alterOwnerSql, ownerEx.getMessage());
                    }
                } catch (Exception e) {
                    logExecutionError(ddl, e.getMessage());

                    // 如果是锁超时，提示用户手动重试
                    String errMsg = e.getMessage();
                    // Lock timeouts are recognised only by this text in the driver message. A null
                    // message skips the hint.
                    if (errMsg != null && errMsg.contains("lock timeout")) {
                        System.out.println(String.format("[锁超时] %s\n  原因: %s\n  请稍后手动重试该语句", ddl, errMsg));
                    }
                    // 继续执行其他索引
                }
            }

        } finally {
            // Each close has its own try, so a failed close does not skip the rest. The result set
            // closes before its statement.
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { debugLogger.error("Error closing ResultSet", e); }
            }
            if (sourceStmt != null) {
                try { sourceStmt.close(); } catch (Exception e) { debugLogger.error("Error closing source statement", e); }
            }
            if (polarStmt != null) {
                try { polarStmt.close(); } catch (Exception e) { debugLogger.error("Error closing polar statement", e); }
            }
        }
    }
    
    /**
     * This returns the index's columns in COLUMN_POSITION order, joined with ", ", for example `A,
     * B`. It returns an empty string when the dictionary has no rows.
     */
    private static String getIndexColumns(Connection sourceConn, String indexOwner, String indexName)
            throws Exception {
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = createStatementForConnection(sourceConn);
            String sql = "SELECT COLUMN_NAME FROM DBA_IND_COLUMNS " +
                        "WHERE INDEX_OWNER = " + sqlLiteral(indexOwner) + " " +
                        "AND INDEX_NAME = " + sqlLiteral(indexName) + " " +
                        "ORDER BY COLUMN_POSITION";

            rs = stmt.executeQuery(sql);
            StringBuilder columns = new StringBuilder();
            while (rs.next()) {
                if (columns.length() > 0) {
                    columns.append(", ");
                }
                columns.append(rs.getString("COLUMN_NAME"));
            }
            return columns.toString();
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { debugLogger.error("Error closing ResultSet", e); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { debugLogger.error("Error closing statement", e); }
            }
        }
    }
    
    private static String getFunctionIndexExpressions(Connection sourceConn, String indexOwner, String indexName,
            String tableName) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = createStatementForConnection(sourceConn);
            String sql = "SELECT ic.COLUMN_POSITION, ic.COLUMN_NAME, ie.COLUMN_EXPRESSION " +
                        "FROM DBA_IND_COLUMNS ic " +
                        "LEFT JOIN DBA_IND_EXPRESSIONS ie " +
                        "  ON ic.INDEX_OWNER = ie.INDEX_OWNER " +
                        "  AND ic.INDEX_NAME = ie.INDEX_NAME " +
                        "  AND ic.COLUMN_POSITION = ie.COLUMN_POSITION " +
                        "WHERE ic.INDEX_OWNER = " + sqlLiteral(indexOwner) + " " +
                        "  AND ic.INDEX_NAME = " + sqlLiteral(indexName) + " " +
                        "ORDER BY ic.COLUMN_POSITION";

            rs = stmt.executeQuery(sql);
            StringBuilder expressions = new StringBuilder();
            while (rs.next()) {
                if (expressions.length() > 0) {
                    expressions.append(", ");
                }
                // 优先使用 DBA_IND_EXPRESSIONS 提供的函数表达式
                // 如果为空，回退到 COLUMN_NAME
                String columnExpression = rs.getString("COLUMN_EXPRESSION");
                String columnName = rs.getString("COLUMN_NAME");

                // Positions without a DBA_IND_EXPRESSIONS row have a null expression and use the
                // column name instead. For example, `UPPER("N")` at position 1 and `ID` at
                // position 2 give `UPPER("N"), ID`.
                if (columnExpression != null && !columnExpression.isEmpty()) {
                    expressions.append(wrapFunctionIndexExpression(columnExpression));
                } else {
                    expressions.append(columnName);
                }
            }
            return expressions.toString();
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) { debugLogger.error("Error closing ResultSet", e); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { debugLogger.error("Error closing statement", e); }
            }
        }
    }

    /**
     * 函数索引表达式包含字符串连接操作符 || 时，整体加上括号；否则原样返回。
     *
     * @param expression 原始函数索引表达式，可能为 NULL
     * @return 处理后的表达式
     */
    private static String wrapFunctionIndexExpression(String expression) {
        if (expression == null) {
            return null;
        }
        // getFunctionIndexExpressions calls this for each key expression. For example, `"A"||"B"`
        // becomes `("A"||"B")`.
        if (expression.contains("||")) {
            return "(" + expression + ")";
        }
        return expression;
    }

    private static void changeDbOwner(Connection polarConn1, Connection polarConn2) throws Exception {
        // Both values are required. This also keeps null out of the generated literals.
        if (GlobalConfig.DB_NEW_OWNER == null || GlobalConfig.DB_NEW_OWNER_PWD == null) {
            throw new Exception("Please specify db_new_owner and db_new_owner_pwd in config file");
        }
        // 在 polarConn2 上设置 DDL 锁超时时间为 5000ms
        try (Statement stmt = polarConn2.createStatement()) {
            stmt.executeUpdate("SET polar_ddl_lock_timeout = 5000");
        }
        debugLogger.debug("Set polar_ddl_lock_timeout = 5000ms (5s) for changeDbOwner");

        // Order matters: the role must exist before the database and event triggers are handed to
        // it.
        for (String sql : buildChangeDbOwnerSqls(GlobalConfig.DB_NEW_OWNER, GlobalConfig.DB_NEW_OWNER_PWD)) {
            cloneBetweenPolarDBConnections(polarConn1, polarConn2, sql);
        }
    }

    /**
     * Each query produces DDL text in a ddl_script column rather than running DDL. Values are
     * quoted twice: sqlLiteral makes them valid literals in this query, and
     * quote_ident/quote_literal quote them inside the generated statement.
     */
    static List<String> buildChangeDbOwnerSqls(String newOwner, String newOwnerPwd) {
        String ownerLit = sqlLiteral(newOwner);
        String pwdLit = sqlLiteral(newOwnerPwd);
        List<String> sqls = new ArrayList<>();

        // 1. 创建新 owner 用户（若 pg_roles 中尚未存在）
        sqls.add("SELECT 'CREATE USER ' || quote_ident(" + ownerLit + ") || ' PASSWORD ' || quote_literal(" + pwdLit + ") || ' polar_superuser;' AS ddl_script "
                + "WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = " + ownerLit + ")");

        // 2. ALTER DATABASE OWNER TO 新 owner
        sqls.add("SELECT 'ALTER DATABASE ' || quote_ident(current_database()) || ' OWNER TO ' || quote_ident(" + ownerLit + ") || ';' AS ddl_script");

        // 3. ALTER EVENT TRIGGER OWNER（若存在）
        sqls.add("SELECT 'ALTER EVENT TRIGGER ' || quote_ident(evtname) || ' OWNER TO ' || quote_ident(" + ownerLit + ") || ';' AS ddl_script "
                + "FROM pg_event_trigger ORDER BY evtname");

        return sqls;
    }

    /**
     * Single quotes are doubled, so `it's` becomes `'it''s'`. Null becomes an unquoted NULL.
     */
    static String sqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    // =========================================================================
    // Remove _INDEX, _CONSTRAINT, _INDEX_CONSTRAINT suffix from index names
    // =========================================================================

    /**
     * Remove _INDEX, _CONSTRAINT, _INDEX_CONSTRAINT suffixes from index names in PolarDB.
     *
     * Rules:
     *   1. Without Oracle names, only the _INDEX suffix is handled; other suffixes are skipped.
     *   2. Skip if the index name itself exists in the Oracle source (Oracle original).
     *   3. Skip if the name without suffix is not in the Oracle source; for _INDEX_CONSTRAINT,
     *      the name with only _CONSTRAINT removed is tried as a fallback.
     *   4. Skip if new name is already in use in PolarDB (name conflict).
     *
     * @param sourceConn source database connection (may be needed for cross-check)
     * @param polarConn1 PolarDB connection 1 (for querying)
     * @param polarConn2 PolarDB connection 2 (for executing ALTER INDEX)
     */
    private static void removeIndexSuffix(Connection sourceConn, Connection polarConn1, Connection polarConn2) throws Exception {
        // Set lock_timeout for DDL operations
        {
            // The lock timeout is a session setting, so it applies only to polarConn2, the
            // connection that runs every ALTER INDEX. The query cursor stays open on polarConn1
            // while renames run.
            try (Statement s = polarConn2.createStatement()) {
                s.executeUpdate("SET polar_ddl_lock_timeout = 5000");
            }
            debugLogger.debug("Set polar_ddl_lock_timeout = 5000ms (5s) for removeIndexSuffix");
        }

        // ---- Source database cross-check cache ----
        // Load all index names and constraint names from source database for fast lookup.
        // If there is no Oracle source connection, the set stays empty and only
        // the _INDEX suffix is handled, without cross-check.
        Set<String> oracleIndexNames = new HashSet<String>();
        // Names load only for an Oracle source. An Oracle source that returns no rows leaves the
        // set empty, which the loop treats the same as having no connection.
        if (sourceConn != null && sourceDbType.equals(DB_TYPE_ORACLE)) {
            debugLogger.debug("Loading Oracle index names and constraint names for cross-check...");
            // Index names
            String oracleIdxSql = "SELECT INDEX_NAME "
                + "FROM DBA_INDEXES "
                + "WHERE OWNER NOT IN ('SYS','SYSTEM','OUTLN','DBSNMP','XDB','WMSYS','CTXSYS','ORDDATA','ORDSYS','MDSYS','OLAPSYS','APEX_040200')";
            Statement oracleStmt = sourceConn.createStatement();
            ResultSet oracleRs = oracleStmt.executeQuery(oracleIdxSql);
            while (oracleRs.next()) {
                // Names are stored upper-cased and looked up upper-cased, so every Oracle
                // comparison below ignores case.
                oracleIndexNames.add(oracleRs.getString("INDEX_NAME").toUpperCase());
            }
            oracleRs.close();
            oracleStmt.close();
            int indexCount = oracleIndexNames.size();

            // Constraint names (PK/UK/FK) — also used for _INDEX rename decisions
            String oracleConSql = "SELECT CONSTRAINT_NAME "
                + "FROM DBA_CONSTRAINTS "
                + "WHERE OWNER NOT IN ('SYS','SYSTEM','OUTLN','DBSNMP','XDB','WMSYS','CTXSYS','ORDDATA','ORDSYS','MDSYS','OLAPSYS','APEX_040200') "
                + "AND CONSTRAINT_TYPE IN ('P','U','R')";
            Statement conStmt = sourceConn.createStatement();
            ResultSet conRs = conStmt.executeQuery(oracleConSql);
            while (conRs.next()) {
                oracleIndexNames.add(conRs.getString("CONSTRAINT_NAME").toUpperCase());
            }
            conRs.close();
            conStmt.close();
            // The set removes duplicates, so a constraint that shares its name with an index, such
            // as a primary key and its backing index, is counted only once. For example, 100 index
            // names plus 30 constraints, 25 of which share an index name, log as 5 constraint
            // names and 105 in total.
            debugLogger.debug("Loaded " + indexCount + " Oracle index names + " + (oracleIndexNames.size() - indexCount) + " constraint names = " + oracleIndexNames.size() + " total Oracle names");
        } else {
            debugLogger.debug("No Oracle source connection available; will only handle _INDEX suffix without Oracle cross-check, _constraint suffix will be skipped");
        }

        // Query for all indexes with _INDEX, _INDEX_CONSTRAINT, or _constraint suffix
        // Exclude polar_rowid_* and internal schemas.
        String querySql =
                "SELECT n.nspname AS schema_name, "
                + "c.relname AS index_name, "
                + "t.relname AS table_name, "
                // new name = remove whichever suffix
                + "CASE " +
                "  WHEN UPPER(RIGHT(c.relname, 17)) = '_INDEX_CONSTRAINT' " +
                "    THEN SUBSTRING(c.relname FROM 1 FOR LENGTH(c.relname) - 17) " +
                "  WHEN UPPER(RIGHT(c.relname, 11)) = '_CONSTRAINT' " +
                "    THEN SUBSTRING(c.relname FROM 1 FOR LENGTH(c.relname) - 11) " +
                "  WHEN UPPER(RIGHT(c.relname, 6)) = '_INDEX' " +
                "    THEN SUBSTRING(c.relname FROM 1 FOR LENGTH(c.relname) - 6) " +
                "END AS new_name, " +
                // suffix type label
                "CASE " +
                "  WHEN UPPER(RIGHT(c.relname, 17)) = '_INDEX_CONSTRAINT' THEN '_INDEX_CONSTRAINT' " +
                "  WHEN UPPER(RIGHT(c.relname, 11)) = '_CONSTRAINT' THEN '_CONSTRAINT' " +
                "  ELSE '_INDEX' " +
                "END AS suffix_type " +
                "FROM pg_class c " +
                "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                "JOIN pg_index idx ON idx.indexrelid = c.oid " +
                "JOIN pg_class t ON idx.indrelid = t.oid " +
                "WHERE c.relkind = 'i' " +
            "AND (UPPER(RIGHT(c.relname, 6)) = '_INDEX' " +
            "  OR UPPER(RIGHT(c.relname, 11)) = '_CONSTRAINT') " +
                "AND c.relname NOT LIKE 'polar_rowid_%' " +
                "AND " + polarInternalSchemaExclusionSql("n.nspname") + " " +
                "AND n.nsppkgns = 0 " +
                "ORDER BY n.nspname, c.relname";

        // The suffix is chosen by the first matching branch, so _INDEX_CONSTRAINT must be tested
        // before _CONSTRAINT, which it also ends with. For example, EMP_PK_INDEX_CONSTRAINT
        // becomes EMP_PK; if _CONSTRAINT were tested first it would become EMP_PK_INDEX. The WHERE
        // filter only needs _INDEX and _CONSTRAINT because every _INDEX_CONSTRAINT name also ends
        // in _CONSTRAINT. That same filter is why the ELSE branch can label the rest _INDEX.
        debugLogger.debug("Querying indexes with _INDEX / _CONSTRAINT suffix...");
        Statement stmt1 = polarConn1.createStatement();
        ResultSet rs = stmt1.executeQuery(querySql);
        
        int totalCount = 0;
        int successCount = 0;
        int skipConflictCount = 0;
        int skipOracleOriginalCount = 0;
        int skipNotInOracleCount = 0;
        int skipNoOracleConnCount = 0;
        int successIndexCount = 0;
        int successConstraintCount = 0;
        int successIndexConstraintCount = 0;

        while (rs.next()) {
            String schemaName = rs.getString("schema_name");
            String indexName = rs.getString("index_name");
            String tableName = rs.getString("table_name");
            String newName = rs.getString("new_name");
            String suffixType = rs.getString("suffix_type");

            // Every matched index is counted here, whether it is renamed, skipped or fails.
            totalCount++;

            // ---- Rule 0: If no Oracle names are available, only handle _INDEX; skip _CONSTRAINT and _INDEX_CONSTRAINT ----
            if (oracleIndexNames.isEmpty() && !"_INDEX".equals(suffixType)) {
                skipNoOracleConnCount++;
                debugLogger.debug(
                    "SKIPPED (no Oracle conn for non-_INDEX suffix): "
                    + "\"" + schemaName + "\".\"" + indexName + "\""
                );
                continue;
            }

            // ---- Rule 1: Check if index name exists in Oracle (pure comparison) ----
            // If index name exists in Oracle with the same name -> it's an Oracle original, never rename
            if (!oracleIndexNames.isEmpty() && oracleIndexNames.contains(indexName.toUpperCase())) {
                skipOracleOriginalCount++;
                debugLogger.debug(
                    "SKIPPED (Oracle original): "
                    + "\"" + schemaName + "\".\"" + indexName + "\" - "
                    + "index name already exists with same name in Oracle source"
                );
                continue;
            }

            // ---- Rule 2: Check if target name exists in Oracle ----
            // If yes -> Oracle naming pattern, safe to rename.
            // If no -> not migration-induced, SKIP; for _INDEX_CONSTRAINT the name with only
            //          _CONSTRAINT removed is used as fallback when it exists in Oracle.
            if (!oracleIndexNames.isEmpty() && !oracleIndexNames.contains(newName.toUpperCase())) {
                if ("_INDEX_CONSTRAINT".equals(suffixType)) {
                    // Fallback: try the name with only the _CONSTRAINT suffix removed
                    String fallbackName = indexName.substring(0, indexName.length() - 11);
                    // The fallback trims 11 characters, leaving _INDEX in place. For example,
                    // EMP_PK_INDEX_CONSTRAINT is tried as EMP_PK_INDEX once EMP_PK is not found.
                    if (oracleIndexNames.contains(fallbackName.toUpperCase())) {
                        debugLogger.debug(
                            "Suffix fallback: \"" + indexName + "\" _INDEX_CONSTRAINT target \"" + newName + "\" not in Oracle, "
                            + "but _CONSTRAINT-only target \"" + fallbackName + "\" found. Using fallback."
                        );
                        newName = fallbackName;
                        // This label makes the success tally below count the fallback as a
                        // _CONSTRAINT rename.
                        suffixType = "_CONSTRAINT(fallback)";
                        // Fall through to rename with fallback newName
                    } else {
                        skipNotInOracleCount++;
                        debugLogger.debug(
                            "SKIPPED (not in Oracle): "
                            + "\"" + schemaName + "\".\"" + indexName + "\" -> target \"" + newName + "\" "
                            + "(and fallback \"" + fallbackName + "\") not present in Oracle source"
                        );
                        // Diagnostic: show Oracle objects on the same table
                        logOracleTableObjects(sourceConn, schemaName, tableName, indexName);
                        continue;
                    }
                } else {
                    // _INDEX or _CONSTRAINT: target not in Oracle -> not migration-induced
                    skipNotInOracleCount++;
                    debugLogger.debug(
                        "SKIPPED (not in Oracle): "
                        + "\"" + schemaName + "\".\"" + indexName + "\" -> target \"" + newName + "\" "
                        + "not present in Oracle source, suffix is not migration-induced"
                    );
                    // Diagnostic: show Oracle objects on the same table
                    logOracleTableObjects(sourceConn, schemaName, tableName, indexName);
                    continue;
                }
            }

            // ---- Rule 3: Check if the target name conflicts with an existing PolarDB object ----
            String checkSql =
                    "SELECT COUNT(*) FROM pg_class c " +
                    "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                    "WHERE UPPER(n.nspname) = UPPER(?) " +
                    "AND UPPER(c.relname) = UPPER(?)";

            // The check matches any relation in the schema, not only indexes, because tables,
            // sequences and indexes share one name space per schema. Schema and name are compared
            // without regard to case.
            PreparedStatement checkStmt = polarConn1.prepareStatement(checkSql);
            checkStmt.setString(1, schemaName);
            checkStmt.setString(2, newName);
            ResultSet checkRs = checkStmt.executeQuery();
            // COUNT(*) always returns exactly one row, so next() is not tested.
            checkRs.next();
            boolean nameExists = checkRs.getInt(1) > 0;
            checkRs.close();
            checkStmt.close();

            // Each identifier is quoted, and embedded double quotes are doubled, so names keep
            // their exact case and characters.
            String renameSql = "ALTER INDEX \"" + schemaName.replace("\"", "\"\"") + "\".\"" + indexName.replace("\"", "\"\"")
                    + "\" RENAME TO \"" + newName.replace("\"", "\"\"") + "\"";

            // Only a name conflict is written to errorLogger and recorded in migrationStats. The
            // other skip reasons go only to the debug log and their counters.
            if (nameExists) {
                skipConflictCount++;
                debugLogger.debug(
                    "SKIPPED (name conflict): "
                    + "\"" + schemaName + "\".\"" + indexName + "\" -> target \"" + newName + "\" already exists in schema"
                );
                errorLogger.info(renameSql + " -- SKIPPED: target name \"" + schemaName + "\".\"" + newName + "\" already exists");
                migrationStats.recordSkip();
                continue;
            }

            // ---- Execute rename ----
            try {
                debugLogger.debug("Executing (" + suffixType + " suffix): " + renameSql);
                try (Statement renameStmt = polarConn2.createStatement()) {
                    renameStmt.executeUpdate(renameSql);
                }
                successCount++;
                // Track per-suffix success counts
                if ("_INDEX".equals(suffixType)) {
                    successIndexCount++;
                } else if ("_CONSTRAINT".equals(suffixType) || "_CONSTRAINT(fallback)".equals(suffixType)) {
                    successConstraintCount++;
                } else {
                    successIndexConstraintCount++;
                }
                logExecutionSuccess(renameSql);
                // Update progress
                ProgressPrinter.tick();
            } catch (Exception e) {
                logExecutionErrorInfo(renameSql, e.getMessage());
                debugLogger.debug("Failed: " + renameSql + " - " + e.getMessage());
            }
        }

        rs.close();
        stmt1.close();

        debugLogger.info("Remove index suffix completed: "
            + totalCount + " found, "
            + successCount + " renamed ("
            + successIndexCount + " _INDEX, "
            + successConstraintCount + " _CONSTRAINT, "
            + successIndexConstraintCount + " _INDEX_CONSTRAINT), "
            + skipConflictCount + " skipped (name conflict), "
            + skipOracleOriginalCount + " skipped (Oracle original name), "
            + skipNotInOracleCount + " skipped (not migration-induced suffix), "
            + skipNoOracleConnCount + " skipped (no Oracle source for _constraint suffix)");
    }

    /**
     * Diagnostic: log all objects (indexes + constraints) on the same table in Oracle.
     * Called when the target name of a suffixed index is not found in the Oracle name set.
     *
     * @param sourceConn source database connection
     * @param schemaName PolarDB schema name (same as Oracle owner)
     * @param tableName  PolarDB table name (same as Oracle table name)
     * @param indexName  PolarDB index name that was skipped
     */
    private static void logOracleTableObjects(Connection sourceConn, String schemaName, String tableName, String indexName) {
        // The diagnostic needs the source; without a connection it writes nothing.
        if (sourceConn == null) {
            return;
        }
        try {
            // Names are upper-cased to match how Oracle stores unquoted identifiers, since the
            // PolarDB schema and table names are assumed to equal the Oracle owner and table.
            String owner = schemaName.toUpperCase();
            String table = tableName.toUpperCase();
            StringBuilder sb = new StringBuilder();
            sb.append("  -> Oracle objects on table \"").append(owner).append("\".\"").append(table).append("\": ");

            // Query indexes on this table
            String idxSql = "SELECT INDEX_NAME FROM DBA_INDEXES "
                    + "WHERE OWNER = ? AND TABLE_NAME = ?";
            PreparedStatement indexStmt = sourceConn.prepareStatement(idxSql);
            indexStmt.setString(1, owner);
            indexStmt.setString(2, table);
            ResultSet indexRs = indexStmt.executeQuery();
            sb.append("indexes=[");
            boolean first = true;
            while (indexRs.next()) {
                if (!first) sb.append(", ");
                sb.append(indexRs.getString("INDEX_NAME"));
                first = false;
            }
            sb.append("] ");
            indexRs.close();
            indexStmt.close();

            // Query constraints on this table
            String conSql = "SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM DBA_CONSTRAINTS "
                    + "WHERE OWNER = ? AND TABLE_NAME = ? "
                    + "AND CONSTRAINT_TYPE IN ('P','U','R')";
            PreparedStatement constraintStmt = sourceConn.prepareStatement(conSql);
            constraintStmt.setString(1, owner);
            constraintStmt.setString(2, table);
            ResultSet constraintRs = constraintStmt.executeQuery();
            sb.append("constraints=[");
            first = true;
            while (constraintRs.next()) {
                if (!first) sb.append(", ");
                sb.append(constraintRs.getString("CONSTRAINT_NAME"))
                  .append("(").append(constraintRs.getString("CONSTRAINT_TYPE")).append(")");
                first = false;
            }
            sb.append("]");
            constraintRs.close();
            constraintStmt.close();

            debugLogger.debug(sb.toString());
        } catch (Exception ex) {
            debugLogger.debug("  -> Failed to query Oracle table objects for "
                + "\"" + schemaName + "\".\"" + tableName + "\": " + ex.getMessage());
        }
    }

    /**
     * Change object owners so that objects in a schema are owned by the user named after that schema,
     * and objects in renamed schemas are owned by the original source user.
     *
     * @param polarConn1  PolarDB connection used to query catalogs and generate DDL
     * @param polarConn2  PolarDB connection on which the generated DDL is executed
     */
    private static void changeObjectOwner(Connection polarConn1, Connection polarConn2) throws Exception {
        // Set DDL lock timeout for this operation to 5 seconds
        try (Statement lockTimeoutStmt = polarConn2.createStatement()) {
            // Runs on polarConn2, the connection that executes every generated ALTER below, so
            // each of those statements waits at most 5000 (logged as milliseconds) for a lock.
            lockTimeoutStmt.executeUpdate("SET polar_ddl_lock_timeout = 5000");
        }
        debugLogger.debug("Set polar_ddl_lock_timeout = 5000ms (5s) for changeObjectOwner");
        // Missing roles: auto-create a user for each schema that has no role of the same name.
        // Internal PolarDB schemas and 'public' are excluded so CREATE USER never uses those names.
        String missingRolesSql =
            "SELECT nspname FROM pg_namespace n WHERE NOT EXISTS (SELECT 1 FROM pg_roles r WHERE r.rolname = n.nspname) AND "
                + polarInternalSchemaExclusionSql("nspname") + " AND nspname <> 'public' AND nsppkgns = 0 ORDER BY nspname";
        // Roles are created before any ownership change because every later query, except
        // functions and synonyms, keeps only schemas whose name matches a non-superuser role.
        try (Statement roleQueryStmt = polarConn1.createStatement();
             ResultSet rs = roleQueryStmt.executeQuery(missingRolesSql)) {
            while (rs.next()) {
                String schemaName = rs.getString(1);
                // The double quotes keep the schema name's exact case, so the new role's rolname
                // equals nspname and satisfies the rolname = nspname matches below.
                String createRoleSql = "CREATE USER \"" + schemaName + "\"";
                // A failed CREATE USER is logged and the loop moves on. That schema then has no
                // matching role, so the later queries that require one skip its objects.
                try {
                    try (Statement createRoleStmt = polarConn2.createStatement()) {
                        createRoleStmt.executeUpdate(createRoleSql);
                    }
                    debugLogger.debug("Auto-created missing role: " + schemaName);
                    logExecutionSuccess(createRoleSql);
                } catch (Exception e) {
                    debugLogger.debug("Failed to create role " + schemaName + ": " + e.getMessage());
                    logExecutionErrorInfo(createRoleSql, e.getMessage());
                }
            }
        }
        // Schema: exclude internal PolarDB schemas and 'public'
        // Skip package namespaces (nsppkgns > 0)
        String schemaQuerySql = "SELECT 'ALTER SCHEMA \"' || nspname || '\" OWNER TO \"' || nspname || '\";' AS ddl_script FROM pg_namespace n WHERE nspname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND " + polarInternalSchemaExclusionSql("nspname") + " AND nspname <> 'public' AND nsppkgns = 0 AND (SELECT rolname FROM pg_roles WHERE oid = n.nspowner) != n.nspname ORDER BY nspname";
        // Each query returns one ALTER statement per row, read on polarConn1 and run on
        // polarConn2. The owner != schema-name filter returns no rows for objects already owned
        // correctly, so a rerun only touches what is left.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, schemaQuerySql);
        // Table
        String tableQuerySql = "SELECT 'ALTER TABLE \"' || schemaname || '\".\"' || tablename || '\" OWNER TO \"' || schemaname || '\";' AS ddl_script FROM pg_tables t WHERE schemaname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = t.schemaname) AND " + polarInternalSchemaExclusionSql("schemaname") + " AND schemaname <> 'public' AND t.tableowner != t.schemaname ORDER BY schemaname, tablename";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, tableQuerySql);
        // Partition Table - include tables where relispartition = true
        String partitionQuerySql = "SELECT 'ALTER TABLE \"' || n.nspname || '\".\"' || c.relname || '\" OWNER TO \"' || n.nspname || '\";' AS ddl_script FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid JOIN pg_inherits i ON c.oid = i.inhrelid WHERE n.nspname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND " + polarInternalSchemaExclusionSql("n.nspname") + " AND n.nspname <> 'public' AND c.relkind = 'r' AND c.relispartition = true AND (SELECT rolname FROM pg_roles WHERE oid = c.relowner) != n.nspname ORDER BY n.nspname, c.relname";
        // The pg_inherits join together with relispartition = true keeps only partitions of type
        // 'r'. The partitioned parent itself is not matched here.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, partitionQuerySql);
        // View
        String viewQuerySql = "SELECT 'ALTER VIEW \"' || schemaname || '\".\"' || viewname || '\" OWNER TO \"' || schemaname || '\";' AS ddl_script FROM pg_views v WHERE schemaname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = v.schemaname) AND " + polarInternalSchemaExclusionSql("schemaname") + " AND schemaname <> 'public' AND v.viewowner != v.schemaname ORDER BY schemaname, viewname";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, viewQuerySql);
        // Materialized View
        String matViewQuerySql = "SELECT 'ALTER MATERIALIZED VIEW \"' || schemaname || '\".\"' || matviewname || '\" OWNER TO \"' || schemaname || '\";' AS ddl_script FROM pg_matviews mv WHERE schemaname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = mv.schemaname) AND " + polarInternalSchemaExclusionSql("schemaname") + " AND schemaname <> 'public' AND mv.matviewowner != mv.schemaname ORDER BY schemaname, matviewname";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, matViewQuerySql);
        // Sequence
        String sequenceQuerySql = "SELECT 'ALTER SEQUENCE \"' || schemaname || '\".\"' || sequencename || '\" OWNER TO \"' || schemaname || '\";' AS ddl_script FROM pg_sequences s WHERE schemaname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s2 WHERE s2.schema_name = s.schemaname) AND " + polarInternalSchemaExclusionSql("schemaname") + " AND schemaname <> 'public' AND s.sequenceowner != s.schemaname ORDER BY schemaname, sequencename";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, sequenceQuerySql);
        // Functions: exclude extension-derived functions. Functions in 'public' are owned by PUBLIC; skip package namespaces (nsppkgns > 0).
        String functionQuerySql = "SELECT 'ALTER FUNCTION \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"' || \n    CASE\n        WHEN n.nspname = 'public' THEN 'PUBLIC'\n        ELSE n.nspname\n        END || '\";' AS ddl_script \n    FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid \n    WHERE \n     EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND\n     " + polarInternalSchemaExclusionSql("n.nspname")
            + " \n    AND nsppkgns = 0 AND p.prokind = 'f' \n    AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.objid = p.oid AND d.deptype = 'e') \n    AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != CASE WHEN n.nspname = 'public' THEN 'PUBLIC' ELSE n.nspname END \n    ORDER BY n.nspname, p.proname";
        // Unlike the other steps, functions in 'public' are included and get owner PUBLIC. There
        // is no superuser-role filter here. The identity argument list gives each overload its own
        // ALTER. Extension members (deptype 'e') are left out.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, functionQuerySql);
        // Procedures (exclude internal schemas, public; skip package namespaces nsppkgns > 0)
        String procedureQuerySql = "SELECT 'ALTER PROCEDURE \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"' || n.nspname || '\";' AS ddl_script FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid WHERE n.nspname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND " + polarInternalSchemaExclusionSql("n.nspname") + " AND n.nspname <> 'public' AND nsppkgns = 0 AND p.prokind = 'p' AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != n.nspname ORDER BY n.nspname, p.proname";
        // Procedures (prokind 'p') are handled apart from functions because they need ALTER
        // PROCEDURE instead of ALTER FUNCTION.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, procedureQuerySql);
        // Packages (exclude internal schemas, public)
        String packageQuerySql = "SELECT 'ALTER PACKAGE \"' || n.nspname || '\".\"' || p.pkgname || '\" OWNER TO \"' || n.nspname || '\";' AS ddl_script FROM pg_pkg p JOIN pg_namespace n ON p.pkgnamespace = n.oid WHERE n.nspname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND " + polarInternalSchemaExclusionSql("n.nspname") + " AND n.nspname <> 'public' AND (SELECT rolname FROM pg_roles WHERE oid = p.pkgowner) != n.nspname ORDER BY n.nspname, p.pkgname";
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, packageQuerySql);
        // Types (exclude array types)
        String typeQuerySql = "SELECT 'ALTER TYPE \"' || n.nspname || '\".\"' || t.typname || '\" OWNER TO \"' || n.nspname || '\";' AS ddl_script \n    FROM pg_type t JOIN pg_namespace n ON t.typnamespace = n.oid \n    WHERE n.nspname IN (SELECT rolname FROM pg_roles WHERE rolsuper = false) AND\n     EXISTS (SELECT 1 FROM information_schema.schemata s WHERE s.schema_name = n.nspname) AND\n     " + polarInternalSchemaExclusionSql("n.nspname")
                + " \n AND n.nspname <> 'public' \n AND n.nsppkgns = 0 \n AND t.typname NOT LIKE '\\_%' \n AND t.typtype IN ('c', 'b') \n AND (t.typrelid = 0 OR EXISTS (SELECT 1 FROM pg_class c WHERE c.oid = t.typrelid AND c.relkind = 'c')) \n AND (SELECT rolname FROM pg_roles WHERE oid = t.typowner) != n.nspname \n    ORDER BY n.nspname, t.typname";
        // '\_%' escapes the underscore, so only names that start with a literal '_' are skipped,
        // which is the naming of array types. The typrelid test keeps standalone composite types
        // but drops the row types of tables and views, whose owner follows their relation.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, typeQuerySql);
        // Synonyms: public schema -> PUBLIC; skip package namespaces (nsppkgns > 0)
        String synonymQuerySql = "SELECT 'ALTER SYNONYM \"' || n.nspname || '\".\"' || s.synname || '\" OWNER TO \"' ||  CASE \n     WHEN n.nspname = 'public' THEN 'PUBLIC'\n     ELSE n.nspname\n END || '\";' AS ddl_script FROM pg_synonym s JOIN pg_namespace n ON s.synnamespace = n.oid WHERE " + polarInternalSchemaExclusionSql("n.nspname") + " AND n.nsppkgns = 0 AND (SELECT rolname FROM pg_roles WHERE oid = s.owner) != CASE WHEN n.nspname = 'public' THEN 'PUBLIC' ELSE n.nspname END ORDER BY n.nspname, s.synname";
        // Synonyms, like functions, include 'public' mapped to PUBLIC and have no superuser-role
        // filter.
        cloneBetweenPolarDBConnections(polarConn1, polarConn2, synonymQuerySql);
        // Runs after the general pass. A null or empty rule list skips it. Objects in a
        // destination schema are given to the role named after the source schema, not the
        // destination. For example, with source "HR" and destination "HR_NEW", objects in hr_new
        // go to user "hr".
        if (GlobalConfig.SCHEMA_RENAME_RULES != null && !GlobalConfig.SCHEMA_RENAME_RULES.isEmpty()) {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                // Both names are lowercased. Schemas are matched with lower(nspname), so the match
                // ignores case, while the owner role must exist under the lowercase name.
                String renamedSchema = rule.destSchema.toLowerCase();
                String originalUser = rule.sourceSchema.toLowerCase();
                // Logged at info level even though the logger is the ".debug" one.
                debugLogger.info("Changing object owners in renamed schema '{}' to user '{}'", renamedSchema, originalUser);
                // 1. Schema owner
                String ownerSql = "SELECT 'ALTER SCHEMA \"' || nspname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                                  "FROM pg_namespace WHERE lower(nspname) = '" + renamedSchema + "' AND nsppkgns = 0 " +
                                  "AND (SELECT rolname FROM pg_roles WHERE oid = nspowner) != '" + originalUser + "'";
                // Same step order as the general pass, with the schema first and its contained
                // objects after. Each query still skips objects whose owner already equals
                // originalUser.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 2. Table
                ownerSql = "SELECT 'ALTER TABLE \"' || schemaname || '\".\"' || tablename || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_tables WHERE lower(schemaname) = '" + renamedSchema + "' AND tableowner != '" + originalUser + "' ORDER BY tablename";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 3. View
                ownerSql = "SELECT 'ALTER VIEW \"' || schemaname || '\".\"' || viewname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_views WHERE lower(schemaname) = '" + renamedSchema + "' AND viewowner != '" + originalUser + "' ORDER BY viewname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 4. Materialized View
                ownerSql = "SELECT 'ALTER MATERIALIZED VIEW \"' || schemaname || '\".\"' || matviewname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_matviews WHERE lower(schemaname) = '" + renamedSchema + "' AND matviewowner != '" + originalUser + "' ORDER BY matviewname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 5. Sequence
                ownerSql = "SELECT 'ALTER SEQUENCE \"' || schemaname || '\".\"' || sequencename || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_sequences WHERE lower(schemaname) = '" + renamedSchema + "' AND sequenceowner != '" + originalUser + "' ORDER BY sequencename";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 6. Functions
                ownerSql = "SELECT 'ALTER FUNCTION \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid " +
                           "WHERE lower(n.nspname) = '" + renamedSchema + "' AND nsppkgns = 0 AND p.prokind = 'f' " +
                           "AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.objid = p.oid AND d.deptype = 'e') " +
                           "AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != '" + originalUser + "' ORDER BY p.proname";
                // Extension-member functions are excluded here as in the general pass.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 7. Procedures
                ownerSql = "SELECT 'ALTER PROCEDURE \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid " +
                           "WHERE lower(n.nspname) = '" + renamedSchema + "' AND nsppkgns = 0 AND p.prokind = 'p' " +
                           "AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != '" + originalUser + "' ORDER BY p.proname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 8. Packages
                ownerSql = "SELECT 'ALTER PACKAGE \"' || n.nspname || '\".\"' || p.pkgname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_pkg p JOIN pg_namespace n ON p.pkgnamespace = n.oid " +
                           "WHERE lower(n.nspname) = '" + renamedSchema + "' " +
                           "AND (SELECT rolname FROM pg_roles WHERE oid = p.pkgowner) != '" + originalUser + "' ORDER BY p.pkgname";
                // Packages are not filtered by nsppkgns here, matching the general package step.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 9. Types
                ownerSql = "SELECT 'ALTER TYPE \"' || n.nspname || '\".\"' || t.typname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_type t JOIN pg_namespace n ON t.typnamespace = n.oid " +
                           "WHERE lower(n.nspname) = '" + renamedSchema + "' " +
                           "AND n.nsppkgns = 0 " +
                           "AND t.typname NOT LIKE '\\_%' " +
                           "AND t.typtype IN ('c', 'b') " +
                           "AND (t.typrelid = 0 OR EXISTS (SELECT 1 FROM pg_class c WHERE c.oid = t.typrelid AND c.relkind = 'c')) " +
                           "AND (SELECT rolname FROM pg_roles WHERE oid = t.typowner) != '" + originalUser + "' ORDER BY t.typname";
                // Same type filters as the general pass: no array types, only base types and
                // standalone composite types.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
                // 10. Synonyms
                ownerSql = "SELECT 'ALTER SYNONYM \"' || n.nspname || '\".\"' || s.synname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                           "FROM pg_synonym s JOIN pg_namespace n ON s.synnamespace = n.oid " +
                           "WHERE lower(n.nspname) = '" + renamedSchema + "' AND n.nsppkgns = 0 " +
                           "AND (SELECT rolname FROM pg_roles WHERE oid = s.owner) != '" + originalUser + "' ORDER BY s.synname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, ownerSql);
            }
        }
    }

    /**
     * 数据迁移（migrate-data）
     * 通过普通的 INSERT 语句将数据从源端迁移到目标端（SQL 级别）
     * 不使用 COPY 协议，而是直接执行 INSERT 语句
     */
    public static void migrateData(Connection sourceConn, Connection destConn) throws Exception {
        // A null or empty table list means no data is copied.
        if (GlobalConfig.DATA_MIGRATION_TABLES == null || GlobalConfig.DATA_MIGRATION_TABLES.isEmpty()) {
            debugLogger.info("No tables specified for data migration, skipping data migration step.");
            return;
        }

        for (GlobalConfig.DataMigrationTable table : GlobalConfig.DATA_MIGRATION_TABLES) {
            String schema = table.schema;
            String tableName = table.table;
            String fullTableName = schema + "." + tableName;

            debugLogger.info("Migrating data for table: {}", fullTableName);

            // 从源端查询数据
            String selectSql = "SELECT * FROM " + fullTableName;
            Statement sourceStmt = null;
            Statement destStmt = null;
            ResultSet rs = null;

            try {
                sourceStmt = createStatementForConnection(sourceConn);

                debugLogger.debug("Executing query on source: {}", selectSql);

                // 执行查询，如果连接断开则重连
                try {
                    rs = sourceStmt.executeQuery(selectSql);
                } catch (SQLException e) {
                    // Only a connection-closed error gets one reconnect and re-run of the SELECT.
                    // Any other error goes to the outer catch, which logs it and moves on to the
                    // next table.
                    if (isConnectionClosedError(e)) {
                        debugLogger.error("Connection error during query execution: {}. Reconnecting and retrying...", e.getMessage());
                        // 关闭旧的 ResultSet 和 statement
                        if (rs != null) rs.close();
                        if (sourceStmt != null) sourceStmt.close();

                        // 重新建立连接
                        Connection newSourceConn = getSourceConnection();
                        sourceStmt = createStatementForConnection(newSourceConn);
                        rs = sourceStmt.executeQuery(selectSql);
                    } else {
                        throw e;
                    }
                }

                // 获取表的列信息
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                // 创建目标端 statement
                destStmt = destConn.createStatement();

                // 构建 INSERT 语句并执行
                int count = 0;
                int batchSize = 0;
                int batchThreshold = 1000;

                while (true) {
                    try {
                        if (!rs.next()) break;
                        count++;
                        ProgressPrinter.tick();
                    } catch (SQLException e) {
                        if (isConnectionClosedError(e)) {
                            debugLogger.error("Connection error while fetching row {}: {}. Reconnecting and retrying...", count, e.getMessage());
                            // 关闭旧的 ResultSet 和 statement
                            if (rs != null) rs.close();
                            if (sourceStmt != null) sourceStmt.close();

                            // 重新建立连接
                            Connection newSourceConn = getSourceConnection();
                            sourceStmt = createStatementForConnection(newSourceConn);
                            rs = sourceStmt.executeQuery(selectSql);
                            // 跳过已经处理的记录
                            // The failed fetch was for row count+1, so after skipping the count
                            // rows already inserted, the next call lands on that row. If it is
                            // gone, the table ends. This resume by position holds only if the
                            // re-run SELECT returns rows in the same order as the first run.
                            for (int i = 0; i < count && rs.next(); i++) { /* skip */ }
                            if (!rs.next()) break;
                            count++;
                        } else {
                            throw e;
                        }
                    }

                    // 构建 INSERT 语句
                    StringBuilder insertSql = new StringBuilder();
                    insertSql.append("INSERT INTO ").append(fullTableName).append(" VALUES (");

                    for (int i = 1; i <= columnCount; i++) {
                        if (i > 1) insertSql.append(", ");

                        // LOBs are read as their content. NULL becomes the bare keyword, binary
                        // values a bytea hex literal, and numbers and booleans their toString().
                        // Every other value is quoted with single quotes doubled, so O'Brien
                        // becomes 'O''Brien'.
                        Object value = rs.getObject(i);
                        if (value instanceof java.sql.Blob) value = rs.getBytes(i);
                        if (value instanceof java.sql.Clob) value = rs.getString(i);
                        if (value == null) {
                            insertSql.append("NULL");
                        } else if (value instanceof byte[]) {
                            insertSql.append("'\\x").append(java.util.HexFormat.of().formatHex((byte[]) value)).append("'");
                        } else if (!(value instanceof Number || value instanceof Boolean)) {
                            // 字符串和日期类型需要加引号
                            String strValue = value.toString().replace("'", "''");  // 转义单引号
                            insertSql.append("'").append(strValue).append("'");
                        } else {
                            insertSql.append(value.toString());
                        }
                    }

                    insertSql.append(")");

                    // 执行 INSERT 语句
                    String insertStatement = insertSql.toString();
                    try {
                        // A failed row is logged and skipped, so one bad value does not stop the
                        // rest of the table.
                        destStmt.executeUpdate(insertStatement);
                        logExecutionSuccess(insertStatement);
                    } catch (Exception e) {
                        String errorMsg = e.getMessage();
                        debugLogger.error("Error executing INSERT for table {}: {}", fullTableName, errorMsg);
                        logExecutionError(insertStatement, errorMsg);
                        // 继续执行下一行，不中断整个过程
                    }

                    // 按批次输出进度日志
                    batchSize++;
                    // batchSize counts attempted INSERTs, failed ones included. With 2500 rows
                    // this logs 1000, 1000, and then the final 500 below.
                    if (batchSize >= batchThreshold) {
                        debugLogger.info("Executed {} INSERT statements for {}", batchSize, fullTableName);
                        batchSize = 0;
                    }
                }

                if (batchSize > 0) {
                    debugLogger.info("Executed {} final INSERT statements for {}", batchSize, fullTableName);
                }

                successLogger.info("Successfully migrated data for table: {}, total rows: {}", fullTableName, count);
                debugLogger.info("Successfully migrated data for table: {}, total rows: {}", fullTableName, count);

            } catch (Exception e) {
                String errorMsg = e.getMessage();
                debugLogger.error("Error migrating data for table {}: {}", fullTableName, errorMsg);
                logExecutionError("MIGRATE DATA " + fullTableName, errorMsg);
                // 继续处理下一个表，不中断整个过程
            } finally {
                // 清理资源
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        debugLogger.error("Error closing ResultSet", e);
                    }
                }
                if (sourceStmt != null) {
                    try {
                        sourceStmt.close();
                    } catch (Exception e) {
                        debugLogger.error("Error closing Source statement", e);
                    }
                }
                if (destStmt != null) {
                    try {
                        destStmt.close();
                    } catch (Exception e) {
                        debugLogger.error("Error closing Dest statement", e);
                    }
                }
            }
        }
    }

    /**
     * 查询指定 schema 是否已存在（只匹配 nsppkgns = 0 的命名空间）。
     * schemaNameLower 必须已做小写化处理（按 lower(nspname) 比较）。
     */
    private static boolean schemaExists(Connection conn, String schemaNameLower) throws Exception {
        // The caller must pass a lowercase name, because the match is against lower(nspname).
        String q = "SELECT 1 FROM pg_namespace "
                + "WHERE lower(nspname) = '" + schemaNameLower + "' AND nsppkgns = 0";
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery(q)) {
            return rs.next();
        }
    }

    /**
     * 重命名 schema（rename-schemas）
     *
     * SCHEMA_RENAME_RULES 是 List<SchemaRenameRule>，每条带 sourceSchema / destSchema。
     * 源存在、目标不存在时执行 ALTER SCHEMA ... RENAME TO；
     * 两者都存在时把源 schema 的对象合并到目标 schema；
     * 最后更新受 schema 重命名影响的 synonym。
     */
    public static void renameSchemas(Connection polarConn1, Connection polarConn2) throws Exception {
        if (GlobalConfig.SCHEMA_RENAME_RULES == null || GlobalConfig.SCHEMA_RENAME_RULES.isEmpty()) {
            debugLogger.info("No schema rename rules specified, skipping schema rename step.");
            return;
        }

        for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
            String srcLower = rule.sourceSchema.toLowerCase();
            String dstLower = rule.destSchema.toLowerCase();

            // Both checks use polarConn1 and the already lowercased names. Neither present means
            // skip. Only the destination present is treated as already renamed. Only the source
            // present means rename. Both present means merge. This makes a rerun of the same rules
            // harmless.
            boolean srcExists = schemaExists(polarConn1, srcLower);
            boolean dstExists = schemaExists(polarConn1, dstLower);

            if (!srcExists && !dstExists) {
                debugLogger.info("Neither source schema '{}' nor dest schema '{}' exists, skip rename.", srcLower, dstLower);
                continue;
            }
            if (!srcExists) {
                debugLogger.info("Schema '{}' already renamed to '{}' (source absent, dest present), skip.", srcLower, dstLower);
                continue;
            }
            if (!dstExists) {
                String renameSql = "ALTER SCHEMA " + quoteIdent(srcLower) + " RENAME TO " + quoteIdent(dstLower);
                debugLogger.info("Renaming schema: {} to {}", srcLower, dstLower);
                try {
                    try (Statement destStmt = polarConn1.createStatement()) {
                        debugLogger.debug("{}", renameSql);
                        destStmt.executeUpdate(renameSql);
                        logExecutionSuccess(renameSql);
                    }
                } catch (Exception e) {
                    // A failed rename is logged and not rethrown, so later rules and the synonym
                    // update still run.
                    logExecutionError(renameSql, e.getMessage());
                }
                continue;
            }

            // 两个 schema 都存在：合并源 schema 对象到目标 schema（move-only）。
            // 只搬目标 schema 下没有同名的对象，不覆盖目标 schema 里的已有对象。
            mergeSchemaIntoDest(polarConn1, polarConn2, srcLower, dstLower);
        }

        // 更新受 schema 重命名影响的 synonym，指向新的 schema
        updateSynonymsAfterSchemaRename(polarConn1, polarConn2);
    }

    /**
     * 把源 schema 的对象搬到目标 schema（ALTER ... SET SCHEMA）；源 schema 变空后 DROP ... RESTRICT。
     * 源 schema 仍有剩余对象时保留源 schema 并 WARN，交人工处理，绝不 DROP 任何对象。
     */
    private static void mergeSchemaIntoDest(Connection polarConn1, Connection polarConn2, String srcLower, String dstLower) throws Exception {
        debugLogger.info("Both schema '{}' and '{}' exist; merging '{}' into '{}' (move-only, never drop objects)",
                srcLower, dstLower, srcLower, dstLower);
        // 在目标 schema 下还没同名的才搬过来。r=TABLE, v=VIEW, m=MATERIALIZED VIEW, S=SEQUENCE
        String[][] moveKinds = new String[][] {
                {"r", "TABLE"},
                {"v", "VIEW"},
                {"m", "MATERIALIZED VIEW"},
                {"S", "SEQUENCE"}
        };
        for (String[] k : moveKinds) {
            // The query emits one statement per source relation of this kind whose name is not yet
            // used in the destination. For example, table t1 gives ALTER TABLE "src"."t1" SET
            // SCHEMA "dst";. ORDER BY keeps the generated order stable between runs.
            String moveSql = "SELECT 'ALTER " + k[1] + " \"" + srcLower + "\".\"' "
                    + "|| c.relname || '\" SET SCHEMA \"" + dstLower + "\";' AS ddl_script "
                    + "FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid "
                    + "WHERE lower(n.nspname) = '" + srcLower + "' AND c.relkind = '" + k[0] + "' "
                    + "AND NOT EXISTS ("
                    + "SELECT 1 FROM pg_class c2 JOIN pg_namespace n2 ON c2.relnamespace = n2.oid "
                    + "WHERE lower(n2.nspname) = '" + dstLower + "' AND c2.relname = c.relname"
                    + ") "
                    + "ORDER BY c.relname";
            cloneBetweenPolarDBConnections(polarConn1, polarConn2, moveSql);
        }
        // 源 schema 仍有对象：保留 + WARN，交人工处理；否则 DROP 源 schema。
        long remaining = countSchemaObjects(polarConn1, srcLower);
        if (remaining > 0) {
            String warn = "Source schema '" + srcLower + "' still has " + remaining
                    + " object(s) after merge (e.g. duplicated with dest); kept as-is for safety, no DROP. Please review manually.";
            debugLogger.warn(warn);
            System.out.println("[警告] " + warn);
            return;
        }
        // RESTRICT makes the drop fail if anything is still inside the schema. Such a failure is
        // logged, not thrown.
        String dropSql = "DROP SCHEMA " + quoteIdent(srcLower) + " RESTRICT";
        try {
            try (Statement destStmt = polarConn1.createStatement()) {
                debugLogger.debug("{}", dropSql);
                destStmt.executeUpdate(dropSql);
                logExecutionSuccess(dropSql);
            }
        } catch (Exception e) {
            logExecutionError(dropSql, e.getMessage());
        }
    }

    /**
     * 统计 schema 下剩余的对象（表/视图/物化视图/序列/外表/分区表/复合类型/函数）。
     * 用于判断源 schema 是否已空，可安全 DROP。
     */
    private static long countSchemaObjects(Connection conn, String schemaLower) throws Exception {
        // The result is relations of the listed kinds plus functions in the schema. schemaLower
        // must already be lowercase, because it is compared with lower(nspname).
        String q = "SELECT "
                + "(SELECT count(*) FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid "
                + " WHERE lower(n.nspname) = '" + schemaLower + "' "
                + "AND c.relkind IN ('r','v','m','S','p','f','c')) + "
                + "(SELECT count(*) FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid "
                + " WHERE lower(n.nspname) = '" + schemaLower + "') AS cnt";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(q)) {
            if (rs.next()) {
                return rs.getLong("cnt");
            }
        }
        // An empty result counts as zero objects.
        return 0;
    }

    public static void updateSynonymsAfterSchemaRename(Connection polarConn1, Connection polarConn2) throws Exception {
        if (GlobalConfig.SCHEMA_RENAME_RULES == null || GlobalConfig.SCHEMA_RENAME_RULES.isEmpty()) {
            debugLogger.info("No schema rename rules specified, skipping synonym update step.");
            return;
        } else {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                String sourceSchema = rule.sourceSchema;
                String destSchema = rule.destSchema.toLowerCase();

                debugLogger.info("Updating synonyms affected by schema rename: {} to {}", sourceSchema, destSchema);

                // 找出所有需要更新的 synonym（即原来指向 sourceSchema 的 synonym）
                String querySql = "SELECT 'CREATE OR REPLACE SYNONYM \"' || n.nspname || '\".\"' || synname "
                        + "|| '\" FOR \"" + destSchema + "\".\"' || objname || '\"' AS ddl_script "
                        + "FROM pg_synonym s JOIN pg_namespace n ON n.oid = s.synnamespace "
                        + "WHERE upper(objnamespace) = '" + sourceSchema + "' OR objnamespace = '" + sourceSchema + "'";


                debugLogger.debug("{}", querySql);
                Statement stmt = polarConn1.createStatement();
                ResultSet rs = stmt.executeQuery(querySql);

                String createSql = "";
                while (rs.next()) {
                    try {
                        createSql = rs.getString("ddl_script");
                        debugLogger.debug("{}", createSql);
                        Statement createStmt = polarConn2.createStatement();
                        createStmt.executeUpdate(createSql);
                        createStmt.close();
                        logExecutionSuccess(createSql);
                    } catch (Exception e) {
                        // 记录错误，继续更新其他 synonym
                        logExecutionError(createSql, e.getMessage());
                    }
                }
                rs.close();
                stmt.close();
            }
        }
    }

    /**
     * 创建 schema（如果不存在）
     */
    private static void createSchemaIfNotExists(Connection destConn, String schemaName) throws Exception {
        Statement stmt = null;
        // IF NOT EXISTS lets this run again without error. Unlike most steps here, a failure is
        // rethrown to the caller.
        String createSchemaSql = "CREATE SCHEMA IF NOT EXISTS " + quoteIdent(schemaName) + ";";
        try {
            stmt = destConn.createStatement();
            debugLogger.debug("Creating schema if not exists: {}", createSchemaSql);
            stmt.executeUpdate(createSchemaSql);
            logExecutionSuccess(createSchemaSql);
            debugLogger.info("Ensured schema exists: {}", schemaName);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            debugLogger.error("Error creating schema {}: {}", schemaName, errorMsg);
            logExecutionError(createSchemaSql, errorMsg);
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing schema creation statement", e);
                }
            }
        }
    }

    /** 按 SCHEMA_RENAME_RULES 返回源 schema 对应的目标 schema（忽略大小写），无匹配规则时原样返回。 */
    private static String getDestSchema(String sourceSchema) {
        // The rule list must not be null here. The first rule whose source matches, ignoring case,
        // wins.
        for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
            if (sourceSchema.equalsIgnoreCase(rule.sourceSchema)) {
                return rule.destSchema;
            }
        }
        return sourceSchema;
    }

    /**
     * DDL 变换函数：在执行 SELECT 获取到的 DDL 字符串上运行的纯正则替换。
     * 主要用于 PROFILE（补 public。）和 TABLE（剥离物理化存储子句）。
     */
    @FunctionalInterface
    private interface DdlTransformer {
        String transform(String ddl);
    }

    /** 给 CREATE OR REPLACE FUNCTION 补上 public. 前缀。 */
    private static final DdlTransformer PROFILE_TRANSFORMER = ddl -> {
        if (ddl == null) return ddl;
        // Every occurrence is rewritten, case-insensitively, to the uppercase keyword followed by
        // public.
        return ddl.replaceAll(
            "(?i)CREATE\\s+OR\\s+REPLACE\\s+FUNCTION",
            "CREATE OR REPLACE FUNCTION public."
        );
    };

    /** 剥离 Oracle 物理化存储 / 压缩等修饰符，以及约束后的 ENABLE/DISABLE。 */
    private static final DdlTransformer TABLE_TRANSFORMER = ddl -> {
        if (ddl == null) return ddl;
        final String ORA_MOD =
            "(?:PCTFREE\\s+\\d+|PCTUSED\\s+\\d+|INITRANS\\s+\\d+|MAXTRANS\\s+\\d+|"
            + "NOCOMPRESS|COMPRESS(?:\\s+FOR\\s+[A-Z\\s]+?(?=\\s+[A-Z]))?|"
            + "LOGGING|NOLOGGING|PARALLEL(?:\\s+\\d+)?|NOPARALLEL|"
            + "COMPUTE\\s+STATISTICS|NOSORT|REVERSE|"
            + "TABLESPACE\\s+\"?[A-Za-z0-9_$]+\"?|STORAGE\\s*\\([^)]*\\))(?![\\w$#])";
        // USING INDEX and its modifiers are removed together before the general pass below.
        // Otherwise the modifiers would be stripped and a bare USING INDEX would be left behind.
        // For example, ") USING INDEX PCTFREE 10 TABLESPACE users" becomes ")".
        ddl = ddl.replaceAll("(?is)\\s+USING\\s+INDEX(?:\\s+" + ORA_MOD + ")+", "");
        ddl = ddl.replaceAll("(?i)\\s+SEGMENT\\s+CREATION\\s+(?:IMMEDIATE|DEFERRED)", "");
        // Each listed modifier is removed anywhere in the DDL together with the whitespace before
        // it. The (?s) flag lets STORAGE (...) span lines.
        ddl = ddl.replaceAll("(?is)\\s+" + ORA_MOD, "");
        // ENABLE or DISABLE is dropped only right after ")" or ",", and the delimiter is kept. The
        // lookahead matches whole words only, so "CHECK (x > 0) ENABLE," becomes "CHECK (x > 0),".
        ddl = ddl.replaceAll("(?i)(\\)|,)\\s+(?:ENABLE|DISABLE)(?=\\s|,|\\)|$)", "$1");
        return ddl.trim();
    };

    // 不做任何 DDL 变换
    private static final DdlTransformer IDENTITY_TRANSFORMER = ddl -> ddl;

    /** 最大重连次数。 */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    /** 通用执行 + 克隆（PROFILE 用）。 */
    private static void executeAndCloneProfile(Connection sourceConn, Connection polarConn, String sql) throws Exception {
        executeAndCloneInternal(sourceConn, polarConn, sql, PROFILE_TRANSFORMER);
    }

    /** 通用执行 + 克隆（TABLE 专用）。 */
    private static void executeAndCloneSystemTable(Connection sourceConn, Connection polarConn, String sql) throws Exception {
        executeAndCloneInternal(sourceConn, polarConn, sql, TABLE_TRANSFORMER);
    }

    /** 通用执行 + 克隆（无 DDL 变换）。 */
    private static void executeAndClone(Connection sourceConn, Connection polarConn, String sql) throws Exception {
        executeAndCloneInternal(sourceConn, polarConn, sql, IDENTITY_TRANSFORMER);
    }

    /**
     * CREATE_ROLE 专用：先从目标库加载已存在的角色名，克隆时跳过这些角色。
     */
    private static void executeAndCloneSkippingExistingRoles(Connection sourceConn, Connection polarConn, String sql) throws Exception {
        // The first set holds role names to skip and the second holds profile names. An empty set
        // skips nothing. Existing roles are loaded once, before cloning starts.
        executeAndCloneInternal(sourceConn, polarConn, sql, IDENTITY_TRANSFORMER, loadExistingRoleNames(polarConn), Collections.<String>emptySet());
    }

    /**
     * CREATE_PROFILE 专用：先从目标库加载已存在的 profile 名，克隆时跳过这些 profile。
     */
    private static void executeAndCloneSkippingExistingProfiles(Connection sourceConn, Connection polarConn, String sql) throws Exception {
        executeAndCloneInternal(sourceConn, polarConn, sql, IDENTITY_TRANSFORMER, Collections.<String>emptySet(), loadExistingProfileNames(polarConn));
    }

    /** 从目标库一次性加载所有已存在的角色/用户名（pg_roles.rolname），给 create-role 跳过已存在角色用。 */
    private static Set<String> loadExistingRoleNames(Connection polarConn) throws Exception {
        Set<String> roleNames = new HashSet<>();
        String query = "SELECT rolname FROM pg_roles";
        try (Statement stmt = polarConn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // Names are kept exactly as stored in pg_roles, with their case unchanged.
                roleNames.add(rs.getString(1));
            }
        }
        debugLogger.info("Loaded {} existing roles/users from destination for create-role skip-check.", roleNames.size());
        return roleNames;
    }

    /**
     * Load all existing profile names from destination.
     */
    private static Set<String> loadExistingProfileNames(Connection polarConn) throws Exception {
        Set<String> profileNames = new HashSet<>();
        String query = "SELECT pfname FROM pg_profile";
        try (
                Statement stmt = polarConn.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                profileNames.add(rs.getString(1));
            }
        }
        debugLogger.info("Loaded {} existing profiles from destination for create-profile skip-check.",
                profileNames.size());
        return profileNames;
    }

    /**
     * Parse role name from CREATE ROLE / CREATE USER DDL.
     * Returns null for other DDL.
     */
    private static String parseCreatedRoleName(String ddlScript) {
        if (ddlScript == null) {
            return null;
        }
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^\\s*CREATE\\s+(?:USER|ROLE)\\s+(\"(?:[^\"]|\"\")+\"|[^\\s;]+)",
                java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher m = p.matcher(ddlScript);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1).trim();
        // Quoted names keep their case through stripQuotes. Unquoted names are lowercased with
        // Locale.ROOT so the result does not depend on the JVM's default locale.
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            return stripQuotes(raw);
        } else {
            return raw.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Parse profile name from CREATE PROFILE DDL.
     * Returns null for other DDL.
     */
    private static String parseCreatedProfileName(String ddlScript) {
        if (ddlScript == null) {
            return null;
        }
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^\\s*CREATE\\s+PROFILE\\s+(\"(?:[^\"]|\"\")+\"|[^\\s;]+)",
                java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher m = p.matcher(ddlScript);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1).trim();
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            return stripQuotes(raw);
        } else {
            return raw.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Execute grant DDL statements with skip-if-already-exists semantics.
     * Before executing each statement, parses its grant keys and skips it
     * if all of them are already present in the target database.
     *
     * @param existingPrivileges grant keys already present on target
     */
    private static void executeAndCloneWithSkip(java.sql.Connection oracleConn,
            java.sql.Connection polarConn,
            String sql,
            Set<String> existingPrivileges) throws Exception {
        java.sql.Statement oracleStmt = null;
        java.sql.Statement polarStmt = null;
        java.sql.ResultSet rs = null;
        int skippedCount = 0;
        int executedCount = 0;

        try {
            oracleStmt = createStatementForConnection(oracleConn);
            debugLogger.debug("Executing SQL on Source: {}", sql);
            try {
                rs = oracleStmt.executeQuery(sql);
            } catch (SQLException e) {
                // Error code 1489 is rethrown to the caller. Any other failure of the source query
                // is logged and ends this method without executing anything and without the
                // summary log.
                if (e.getErrorCode() == 1489) {
                    throw e;
                }
                logExecutionError(sql, e.getMessage());
                return;
            } catch (Exception e) {
                logExecutionError(sql, e.getMessage());
                return;
            }
            polarStmt = polarConn.createStatement();

            int recordCount = 0;
            while (true) {
                try {
                    if (!rs.next())
                        break;
                    recordCount++;
                    ProgressPrinter.tick();
                } catch (SQLException e) {
                    // Only connection-closed errors start the reconnect loop; any other fetch
                    // error propagates at once.
                    if (!isConnectionClosedError(e)) {
                        throw e;
                    }
                    boolean reconnected = false;
                    // There are at most three attempts. The waits grow linearly: with 5000 ms they
                    // are 5000, 10000 and 15000 ms, 30 seconds in all. An interrupted sleep is
                    // caught below and counts as a failed attempt.
                    for (int attempt = 1; attempt <= MAX_RECONNECT_ATTEMPTS; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, MAX_RECONNECT_ATTEMPTS, e.getMessage());
                        try {
                            Thread.sleep(RECONNECT_DELAY_MS * attempt);
                            try {
                                rs.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                oracleStmt.close();
                            } catch (Exception ignored) {
                            }
                            // The query runs again on a fresh source connection, and the first
                            // recordCount rows are skipped. This lines up with the rows already
                            // handled only if the query returns rows in the same order every time.
                            oracleStmt = createStatementForConnection(getSourceConnection());
                            debugLogger.info(
                                    "Reconnected successfully on attempt {}. Re-executing query and skipping {} processed records.",
                                    attempt, recordCount);
                            rs = oracleStmt.executeQuery(sql);
                            for (int i = 0; i < recordCount; i++) {
                                if (!rs.next()) {
                                    break;
                                }
                            }
                            reconnected = true;
                            break;
                        } catch (Exception ex) {
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, MAX_RECONNECT_ATTEMPTS,
                                    ex.getMessage());
                        }
                    }
                    // The fetch that failed never delivered a row, so the next row is read here.
                    // If the re-run returns no more rows than were already handled, the loop ends.
                    if (reconnected) {
                        if (!rs.next())
                            break;
                        recordCount++;
                        ProgressPrinter.tick();
                    } else {
                        debugLogger.error("All {} reconnect attempts failed. Aborting.",
                                MAX_RECONNECT_ATTEMPTS);
                        // The exception rethrown is the original fetch failure, not the last
                        // reconnect failure.
                        throw e;
                    }
                }
                String ddlScript = rs.getString("ddl_script");

                // Objects.equals compares the Integer values rather than references. The case data
                // is ensured before rewriteObjectGrantToRealCase reads the two maps.
                if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
                    ensurePolarRealCaseLoaded(polarConn);
                    ddlScript = rewriteObjectGrantToRealCase(ddlScript, POLAR_SCHEMA_CASE, POLAR_OBJECT_CASE);
                }

                // Skip-check: parse grant facts and check if already granted
                if (!existingPrivileges.isEmpty()) {
                    Set<String> grantKeys = parseGrantKeys(ddlScript);
                    // A grant is skipped only if every parsed key is already present. A grant that
                    // is only partly present runs in full.
                    if (!grantKeys.isEmpty() && existingPrivileges.containsAll(grantKeys)) {
                        skippedCount++;
                        logExecutionSkip("Skipping already-granted: " + ddlScript);
                        continue;
                    }
                    // Also check system privilege grants (e.g., "GRANT CREATE SESSION TO user")
                    if (grantKeys.isEmpty()) {
                        String sysKey = parseSysGrantKey(ddlScript);
                        if (sysKey != null && existingPrivileges.contains(sysKey)) {
                            skippedCount++;
                            logExecutionSkip("Skipping already-granted: " + ddlScript);
                            continue;
                        }
                    }
                }

                debugLogger.debug("Executing SQL on Destination: {}", ddlScript);
                // This counts attempted grants, so failed ones are included.
                executedCount++;
                try {
                    polarStmt.executeUpdate(ddlScript);
                    logExecutionSuccess(ddlScript);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    logExecutionError(ddlScript, errorMsg);
                    // Failed grants go through maybeRecordPendingRegrant after logging, keeping
                    // its errorMsg input identical to what was logged.
                    maybeRecordPendingRegrant(ddlScript, errorMsg);
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing ResultSet", e);
                }
            }
            if (oracleStmt != null) {
                try {
                    oracleStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing Source statement", e);
                }
            }
            if (polarStmt != null) {
                try {
                    polarStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing Destination statement", e);
                }
            }
        }
        // This summary is reached only when the source query succeeded and the loop finished or
        // broke normally.
        debugLogger.info("Grant privileges summary: {} executed, {} skipped (already exist).", executedCount,
                skippedCount);
    }

    static long RECONNECT_DELAY_MS = 5000;

    private static void executeAndCloneInternal(java.sql.Connection oracleConn, java.sql.Connection polarConn,
            String sql, DdlTransformer transformer) throws Exception {
        // Empty sets mean no role or profile is treated as already present on the destination.
        executeAndCloneInternal(oracleConn, polarConn, sql, transformer, new HashSet<>(),
                new HashSet<>());
    }

    /**
     * Same as {@link #executeAndCloneInternal(java.sql.Connection, java.sql.Connection, String, DdlTransformer)}
     * but additionally skips CREATE ROLE / CREATE USER and CREATE PROFILE for names already present on target DB.
     *
     * @param existingRoleNames role names already present on destination.
     * @param existingProfileNames profile names already present on destination.
     */
    private static void executeAndCloneInternal(java.sql.Connection oracleConn, java.sql.Connection polarConn,
            String sql, DdlTransformer transformer, Set<String> existingRoleNames,
            Set<String> existingProfileNames) throws Exception {
        java.sql.Statement oracleStmt = null;
        java.sql.Statement polarStmt = null;
        java.sql.ResultSet rs = null;
        try {
            oracleStmt = createStatementForConnection(oracleConn);
            debugLogger.debug("Executing SQL on Source: {}", sql);
            try {
                rs = oracleStmt.executeQuery(sql);
            } catch (Exception e) {
                logExecutionError(sql, e.getMessage());
                return;
            }
            polarStmt = polarConn.createStatement();
            int recordCount = 0;
            while (true) {
                try {
                    if (!rs.next())
                        break;
                    recordCount++;
                    ProgressPrinter.tick();
                } catch (SQLException e) {
                    if (!isConnectionClosedError(e)) {
                        throw e;
                    }
                    boolean reconnected = false;
                    for (int attempt = 1; attempt <= MAX_RECONNECT_ATTEMPTS; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, MAX_RECONNECT_ATTEMPTS, e.getMessage());
                        try {
                            Thread.sleep(RECONNECT_DELAY_MS * attempt);
                            try {
                                rs.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                oracleStmt.close();
                            } catch (Exception ignored) {
                            }
                            oracleStmt = createStatementForConnection(getSourceConnection());
                            debugLogger.info(
                                    "Reconnected successfully on attempt {}. Re-executing query and skipping {} processed records.",
                                    attempt, recordCount);
                            rs = oracleStmt.executeQuery(sql);
                            for (int i = 0; i < recordCount; i++) {
                                if (!rs.next()) {
                                    break;
                                }
                            }
                            reconnected = true;
                            break;
                        } catch (Exception ex) {
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, MAX_RECONNECT_ATTEMPTS,
                                    ex.getMessage());
                        }
                    }
                    if (reconnected) {
                        if (!rs.next())
                            break;
                        recordCount++;
                        ProgressPrinter.tick();
                    } else {
                        debugLogger.error("All {} reconnect attempts failed. Aborting.",
                                MAX_RECONNECT_ATTEMPTS);
                        throw e;
                    }
                }

                // The transformer runs before the role and profile checks, so names are parsed
                // from the transformed DDL.
                String ddlScript = transformer.transform(rs.getString("ddl_script"));

                // Role idempotency check: skip CREATE ROLE / CREATE USER if role already exists on target.
                String createdRoleName = parseCreatedRoleName(ddlScript);
                if (createdRoleName != null && existingRoleNames.contains(createdRoleName)) {
                    logExecutionSkip("Skipping already-existing role/user: " + createdRoleName);
                    continue;
                }

                // Profile idempotency check: skip CREATE PROFILE if profile already exists on target.
                String createdProfileName = parseCreatedProfileName(ddlScript);
                if (createdProfileName != null && existingProfileNames.contains(createdProfileName)) {
                    logExecutionSkip("Skipping already-existing profile: " + createdProfileName);
                    continue;
                }

                debugLogger.debug("Executing SQL on Destination: {}", ddlScript);
                try {
                    // Because && short-circuits, prepareExistingQueueTableShouldSkip runs only for
                    // queue-table DDL. It sits inside the try, so its exceptions are handled like
                    // a failed DDL.
                    if (isCreateQueueTableDdl(ddlScript) && prepareExistingQueueTableShouldSkip(polarStmt, ddlScript)) {
                        logExecutionSkip(
                                "Queue table already registered on target with matching payload (idempotent rerun); "
                                        + "skipping. Original DDL for manual execution/debug:\n" + ddlScript);
                        continue;
                    }

                    polarStmt.executeUpdate(ddlScript);
                    logExecutionSuccess(ddlScript);

                    // Recording each newly created name makes a later CREATE for the same name in
                    // this run be skipped. This happens only after executeUpdate succeeded.
                    if (createdRoleName != null) {
                        existingRoleNames.add(createdRoleName);
                    }
                    if (createdProfileName != null) {
                        existingProfileNames.add(createdProfileName);
                    }
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    // A queue that already exists is logged as a skip rather than an error. Every
                    // other failure is logged and processing continues with the next row.
                    if (isBenignQueueAlreadyExists(ddlScript, errorMsg)) {
                        logExecutionSkip(
                                "Queue already exists on target (idempotent rerun); continuing: "
                                        + abbreviate(ddlScript, 200));
                        continue;
                    }
                    logExecutionError(ddlScript, errorMsg);
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing ResultSet", e);
                }
            }
            // After a reconnect this closes the replacement source statement, not the one first
            // created on oracleConn.
            if (oracleStmt != null) {
                try {
                    oracleStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing Source statement", e);
                }
            }
            if (polarStmt != null) {
                try {
                    polarStmt.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing Destination statement", e);
                }
            }
        }
    }

    /**
     * This copies DDL rows from one PolarDB connection to another with no transform and no skip
     * checks. The query must return a ddl_script column.
     */
    private static void cloneBetweenPolarDBConnections(java.sql.Connection polarConn1,
            java.sql.Connection polarConn2,
            String sql) throws Exception {
        java.sql.Statement polarStmt1 = null;
        java.sql.Statement polarStmt2 = null;
        java.sql.ResultSet rs = null;

        try {
            polarStmt1 = polarConn1.createStatement();
            debugLogger.debug("Executing SQL on PolarDB connection1: {}", sql);
            try {
                rs = polarStmt1.executeQuery(sql);
            } catch (Exception e) {
                logExecutionError(sql, e.getMessage());
                return;
            }
            polarStmt2 = polarConn2.createStatement();

            int recordCount = 0;
            while (true) {
                try {
                    if (!rs.next())
                        break;
                    recordCount++;
                    ProgressPrinter.tick();
                } catch (SQLException e) {
                    if (!isConnectionClosedError(e)) {
                        throw e;
                    }
                    boolean reconnected = false;
                    for (int attempt = 1; attempt <= MAX_RECONNECT_ATTEMPTS; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data from PolarDB (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, MAX_RECONNECT_ATTEMPTS, e.getMessage());
                        try {
                            // Unlike the source-side retries, this does not open a new connection.
                            // Only the statement on polarConn1 is recreated, and the same
                            // recordCount rows are skipped on the re-run.
                            Thread.sleep(RECONNECT_DELAY_MS * attempt);
                            try {
                                rs.close();
                            } catch (Exception ignored) {
                            }
                            try {
                                polarStmt1.close();
                            } catch (Exception ignored) {
                            }
                            // recreate the statement on the same connection
                            polarStmt1 = polarConn1.createStatement();
                            debugLogger.info(
                                    "Reconnected successfully on attempt {}. Re-executing query and skipping {} processed records.",
                                    attempt, recordCount);
                            rs = polarStmt1.executeQuery(sql);
                            for (int i = 0; i < recordCount; i++) {
                                if (!rs.next())
                                    break;
                            }
                            reconnected = true;
                            break;
                        } catch (Exception ex) {
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, MAX_RECONNECT_ATTEMPTS,
                                    ex.getMessage());
                        }
                    }
                    if (reconnected) {
                        if (!rs.next())
                            break;
                        recordCount++;
                        ProgressPrinter.tick();
                    } else {
                        debugLogger.error("All {} reconnect attempts failed. Aborting.", MAX_RECONNECT_ATTEMPTS);
                        throw e;
                    }
                }
                String ddlScript = rs.getString("ddl_script");
                debugLogger.debug("Executing SQL on PolarDB connection2: {}", ddlScript);
                try {
                    polarStmt2.executeUpdate(ddlScript);
                    logExecutionSuccess(ddlScript);
                } catch (Exception e) {
                    logExecutionError(ddlScript, e.getMessage());
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing ResultSet", e);
                }
            }
            if (polarStmt1 != null) {
                try {
                    polarStmt1.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing PolarDB statement1", e);
                }
            }
            if (polarStmt2 != null) {
                try {
                    polarStmt2.close();
                } catch (Exception e) {
                    debugLogger.error("Error closing PolarDB statement2", e);
                }
            }
        }
    }

    /**
     * 创建指定对象的同义词
     */
    public static void createSynonymsForMigratedObjects(Connection sourceConn, Connection polarConn) throws Exception {
        // A null or empty OBJECTS list disables synonym creation. Entries without a schema are
        // ignored.
        if (GlobalConfig.OBJECTS == null || GlobalConfig.OBJECTS.isEmpty()) {
            debugLogger.info("No objects specified, skipping synonym creation step.");
            return;
        }

        for (GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            if (obj.schema == null || obj.schema.isEmpty()) {
                continue;
            }

            // 构建同义词过滤条件
            String nameFilter = "";
            // Names are uppercased and single quotes are doubled to form SQL literals. For
            // example, ["emp", "o'x"] becomes AND table_name IN ('EMP', 'O''X'). With no names,
            // every synonym that points at the schema is selected.
            if (obj.name != null && !obj.name.isEmpty()) {
                StringBuilder nameInClause = new StringBuilder();
                nameInClause.append("AND table_name IN (");
                for (int i = 0; i < obj.name.size(); i++) {
                    if (i > 0)
                        nameInClause.append(", ");
                    nameInClause.append("'").append(obj.name.get(i).toUpperCase().replace("'", "''")).append("'");
                }
                nameInClause.append(")");
                nameFilter = nameInClause.toString();
            }

            // The schema is quoted but not uppercased, so it must match table_owner exactly as
            // stored in dba_synonyms.
            String synonymQuerySql = "SELECT owner, synonym_name "
                    + "FROM dba_synonyms "
                    + "WHERE table_owner = '" + obj.schema.replace("'", "''") + "' "
                    + "AND owner != 'PUBLIC' "
                    + nameFilter;

            Statement stmt = sourceConn.createStatement();
            ResultSet rs = stmt.executeQuery(synonymQuerySql);

            while (rs.next()) {
                String synonymOwner = rs.getString("owner");
                String synonymName = rs.getString("synonym_name");
                // A null DDL means the lookup found no row or failed and was already logged, so
                // that synonym is skipped.
                String ddlScript = getSynonymDdl(sourceConn, synonymOwner, synonymName);

                if (ddlScript == null) {
                    continue;
                }

                // 创建同义词schema
                createSchemaIfNotExists(polarConn, synonymOwner);

                Statement createStmt = polarConn.createStatement();
                debugLogger.debug("{}", ddlScript);
                try {
                    // Each synonym failure is logged and does not stop the others.
                    createStmt.executeUpdate(ddlScript);
                    logExecutionSuccess(ddlScript);
                } catch (Exception e) {
                    logExecutionError(ddlScript, e.getMessage());
                } finally {
                    createStmt.close();
                }
            }
            rs.close();
            stmt.close();

            // 处理公共同义词
            String publicSynonymQuerySql = "SELECT owner, synonym_name "
                    + "FROM dba_synonyms "
                    + "WHERE table_owner = '" + obj.schema.replace("'", "''") + "' "
                    + "AND owner = 'PUBLIC' "
                    + nameFilter;

            Statement publicStmt = sourceConn.createStatement();
            ResultSet publicRs = publicStmt.executeQuery(publicSynonymQuerySql);

            while (publicRs.next()) {
                String publicSynonymOwner = publicRs.getString("owner");
                String publicSynonymName = publicRs.getString("synonym_name");
                String publicDdlScript = getSynonymDdl(sourceConn, publicSynonymOwner, publicSynonymName);

                if (publicDdlScript == null) {
                    continue;
                }

                Statement createStmt = polarConn.createStatement();
                debugLogger.debug("{}", publicDdlScript);
                try {
                    createStmt.executeUpdate(publicDdlScript);
                    logExecutionSuccess(publicDdlScript);
                } catch (Exception e) {
                    logExecutionError(publicDdlScript, e.getMessage());
                } finally {
                    createStmt.close();
                }
            }
            publicRs.close();
            publicStmt.close();
        }
    }

    /**
     * 获取同义词DDL
     */
    private static String getSynonymDdl(Connection sourceConn, String owner, String synonymName) throws Exception {
        // Both names are embedded as quoted literals with single quotes doubled. This returns null
        // when no row comes back or the call fails, and failures are logged with the generated
        // SQL.
        String ddlSql = "SELECT dbms_metadata.get_ddl('SYNONYM', '" + synonymName.replace("'", "''") + "', '"
                + owner.replace("'", "''") + "') AS ddl_script FROM dual";
        try (Statement stmt = sourceConn.createStatement();
                ResultSet rs = stmt.executeQuery(ddlSql)) {
            if (rs.next()) {
                return rs.getString("ddl_script");
            }
        } catch (Exception e) {
            logExecutionError(ddlSql, e.getMessage());
        }
        return null;
    }
}
