package com.aliyun.polardb.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {

    // Debug logger
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    
    /** Source database type constant for Oracle */
    public static final Integer DB_TYPE_ORACLE = 0;

    /** Source database type for the current migration session */
    private static Integer sourceDbType = DB_TYPE_ORACLE;

    /** Maps normalized role names to their exact-case names on the destination. */
    private static final Map<String, String> POLAR_ROLE_CASE = new HashMap<>();

    private static class ObjectPrivilegeRecord {
        String privilege;
        String schema;
        String objectName;
        String grantee;
        String grantable;
        String objectType;

        /**
         * The fields are joined with '|' in a fixed order. These keys are intersected with the
         * source keys, so both sides must use the same order and normalization.
         */
        String key() {
            return normalizedIdentifier(privilege) + "|"
                    + normalizedObjectName(schema, objectName) + "|"
                    + normalizedIdentifier(grantee) + "|"
                    + normalizedIdentifier(grantable);
        }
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
                "    'GRANT ' || string_agg(\n" +
                "        CASE \n" +
                "            WHEN a.acl::text ~ 'r' THEN 'SELECT'\n" +
                "            WHEN a.acl::text ~ 'w' THEN 'UPDATE'\n" +
                "            WHEN a.acl::text ~ 'U' THEN 'USAGE'\n" +
                "        END, ', '\n" +
                "    ) || ' ON SEQUENCE \"' || n.nspname || '\".\"' || c.relname || '\" TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN bool_or(a.acl::text ~ '\\\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_class c\n" +
                "JOIN pg_namespace n ON c.relnamespace = n.oid\n" +
                "CROSS JOIN LATERAL unnest(c.relacl) AS a(acl)\n" +
                "JOIN pg_roles u ON (a.acl::text ~ ('^' || u.rolname || '='))\n" +
                "WHERE c.relkind = 'S'\n" +
                "  AND " + polarInternalSchemaExclusionSql("n.nspname") + "\n" +
                "  AND u.rolname != 'PUBLIC'\n" +
                "GROUP BY n.nspname, c.relname, u.rolname\n" +
                "ORDER BY u.rolname, n.nspname, c.relname";

            String matviewPrivsSql = "SELECT \n" +
                "    'GRANT ' || string_agg(\n" +
                "        CASE \n" +
                "            WHEN a.acl::text ~ 'r' THEN 'SELECT'\n" +
                "            WHEN a.acl::text ~ 'w' THEN 'UPDATE'\n" +
                "            WHEN a.acl::text ~ 'a' THEN 'INSERT'\n" +
                "            WHEN a.acl::text ~ 'd' THEN 'DELETE'\n" +
                "        END, ', '\n" +
                "    ) || ' ON \"' || n.nspname || '\".\"' || c.relname || '\" TO \"' || u.rolname || '\"' ||\n" +
                "    CASE WHEN bool_or(a.acl::text ~ '\\\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
                "    ';' AS ddl_script\n" +
                "FROM pg_class c\n" +
                "JOIN pg_namespace n ON c.relnamespace = n.oid\n" +
                "CROSS JOIN LATERAL unnest(c.relacl) AS a(acl)\n" +
                "JOIN pg_roles u ON (a.acl::text ~ ('^' || u.rolname || '='))\n" +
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
                "    CASE WHEN (a.acl::text ~ '\\\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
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
                "    CASE WHEN (a.acl::text ~ '\\\\*') THEN ' WITH GRANT OPTION' ELSE '' END ||\n" +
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
}
