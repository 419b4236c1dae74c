package com.aliyun.polardb.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {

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

    private static final MigrationStats migrationStats = new MigrationStats();
    // GRANT statements queued to be re-executed later.
    private static final Set<String> pendingRegrantGrants = new LinkedHashSet<>();
    // Objects missing on the destination, mapped to the GRANT statements that reference them.
    private static final Map<String, Set<String>> pendingMissingObjects = new LinkedHashMap<>();

    // Source DB type; defaults to Oracle.
    public static final Integer DB_TYPE_ORACLE = 0;
    public static final Integer DB_TYPE_POLARDB = 1;
    private static Integer sourceDbType = DB_TYPE_ORACLE;

    // Oracle major version of the source.
    private static int sourceOracleMajorVersion = 0;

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

}
