package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds shared static state: the source type and the target-case caches are the same for every
 * caller in the JVM.
 */
public class SchemaMigration {

    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

    public static final Integer DB_TYPE_ORACLE = 0;

    /**
     * Defaults to Oracle; any other value selects the PostgreSQL-style catalog queries below.
     */
    private static Integer sourceDbType = DB_TYPE_ORACLE;

    private static final Map<String, String> POLAR_SCHEMA_CASE = new HashMap<>();
    private static final Map<String, String> POLAR_OBJECT_CASE = new HashMap<>();
    private static final Map<String, String> POLAR_ROLE_CASE = new HashMap<>();
    private static final Set<String> POLAR_PACKAGE_NAMESPACES = new HashSet<>();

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

}
