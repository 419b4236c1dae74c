package com.aliyun.polardb.migration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    private static final MigrationStats migrationStats = new MigrationStats();

    // GRANT statements that failed because the target object does not exist yet, and the
    // missing objects (key: owner + '\u0001' + object name) with their grantees.
    private static final Set<String> pendingRegrantGrants = new LinkedHashSet<>();
    private static final Map<String, Set<String>> pendingMissingObjects = new LinkedHashMap<>();

    private static int sourceOracleMajorVersion = 0;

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

    private static class ErrorCategoryStats {
        final ErrorCategory category;
        int count;
        String sampleSql;
        String sampleError;

        ErrorCategoryStats(ErrorCategory category) {
            this.category = category;
        }
    }

    private static class ObjectPrivilegeRecord {
        String privilege;
        String schema;
        String objectName;
        String grantee;
        String grantable;
        String objectType;

        String key() {
            return normalizedIdentifier(privilege) + "|"
                    + normalizedObjectName(schema, objectName) + "|"
                    + normalizedIdentifier(grantee) + "|"
                    + normalizedIdentifier(grantable);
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

            StringBuilder g = new StringBuilder();
            g.append("-- 待 DTS 建好对象后重授的对象权限（本次因目标对象不存在而失败）\n");
            g.append("-- 生成时间: ").append(ts).append("\n");
            g.append("-- 用法: 确认 DTS 已完成相关对象迁移后，在 PolarDB(目标端) 直接执行本文件；\n");
            g.append("--       或重跑 java -jar polardb-schema-migration.jar --config=... --grant-object-privileges\n");
            g.append("-- 共 ").append(pendingRegrantGrants.size()).append(" 条\n\n");
            for (String s : pendingRegrantGrants) {
                g.append(s);
                if (!s.endsWith(";")) g.append(";");
                g.append("\n");
            }
            Files.write(Paths.get(grantsFile),
                    g.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder d = new StringBuilder();
            d.append("-- 缺失对象在源端(Oracle)的 DDL 提取脚本\n");
            d.append("-- 生成时间: ").append(ts).append("\n");
            d.append("-- 用法: 在源端 Oracle 用 SQL*Plus/SQLcl 执行本文件，得到各对象的 CREATE DDL；\n");
            d.append("--       如需在 PolarDB 手工补建对象，可参考这些 DDL（注意 Oracle->PolarDB 语法差异）。\n");
            d.append("SET LONG 2000000\n");
            d.append("SET PAGESIZE 0\n");
            d.append("SET LINESIZE 32767\n");
            d.append("SET LONGCHUNKSIZE 2000000\n\n");
            for (Map.Entry<String, Set<String>> e : pendingMissingObjects.entrySet()) {
                String[] kv = e.getKey().split("\u0001", 2);
                String owner = kv[0];
                String object = kv.length > 1 ? kv[1] : "";
                d.append("-- ").append(owner).append(".").append(object)
                        .append("  (grantees: ").append(String.join(", ", e.getValue())).append(")\n");
                d.append("SELECT DBMS_METADATA.GET_DDL(\n");
                d.append("    REPLACE((SELECT OBJECT_TYPE FROM DBA_OBJECTS WHERE OWNER = '")
                        .append(sqlQuote(owner)).append("' AND OBJECT_NAME = '").append(sqlQuote(object))
                        .append("' AND SUBOBJECT_NAME IS NULL AND ROWNUM = 1), ' ', '_'),\n");
                d.append("    '").append(sqlQuote(object)).append("', '").append(sqlQuote(owner)).append("') AS ddl\n");
                d.append("FROM DUAL;\n\n");
            }
            Files.write(Paths.get(getDdlFile),
                    d.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder r = new StringBuilder();
            r.append("待 DTS 建好后重授 —— 说明\n");
            r.append("生成时间: ").append(ts).append("\n\n");
            r.append("本次对象授权阶段有 ").append(pendingRegrantGrants.size())
                    .append(" 条 GRANT 因目标端对象不存在而失败，涉及缺失对象 ")
                    .append(pendingMissingObjects.size()).append(" 个。\n");
            r.append("常见原因: DTS 尚未完成这些对象的结构/数据迁移，或对象在 DTS 侧迁移失败。\n\n");
            r.append("缺失对象清单:\n");
            for (Map.Entry<String, Set<String>> e : pendingMissingObjects.entrySet()) {
                String[] kv = e.getKey().split("\u0001", 2);
                r.append("  - ").append(kv[0]).append(".").append(kv.length > 1 ? kv[1] : "")
                        .append("  (grantees: ").append(String.join(", ", e.getValue())).append(")\n");
            }
            r.append("\n处理步骤:\n");
            r.append("  1) 确认/等待 DTS 完成上述对象迁移；对 DTS 未能创建的对象，用\n");
            r.append("     ").append(new File(getDdlFile).getName()).append(" 在源端提取 DDL 后按需在 PolarDB 手工补建。\n");
            r.append("  2) 对象就绪后，在 PolarDB 执行 ").append(new File(grantsFile).getName()).append("\n");
            r.append("     或重跑 --grant-object-privileges 补授权。\n");
            Files.write(Paths.get(readmeFile),
                    r.toString().getBytes(StandardCharsets.UTF_8));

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
}
