package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Schema migration module, including object ownership changes.
 */
public class SchemaMigration {
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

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
                String rSql = "SELECT 'ALTER SCHEMA \"' || nspname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                              "FROM pg_namespace WHERE lower(nspname) = '" + renamedSchema + "' AND nsppkgns = 0 " +
                              "AND (SELECT rolname FROM pg_roles WHERE oid = nspowner) != '" + originalUser + "'";
                // Same step order as the general pass, with the schema first and its contained
                // objects after. Each query still skips objects whose owner already equals
                // originalUser.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 2. Table
                rSql = "SELECT 'ALTER TABLE \"" + renamedSchema + "\".\"' || tablename || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_tables WHERE lower(schemaname) = '" + renamedSchema + "' AND tableowner != '" + originalUser + "' ORDER BY tablename";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 3. View
                rSql = "SELECT 'ALTER VIEW \"" + renamedSchema + "\".\"' || viewname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_views WHERE lower(schemaname) = '" + renamedSchema + "' AND viewowner != '" + originalUser + "' ORDER BY viewname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 4. Materialized View
                rSql = "SELECT 'ALTER MATERIALIZED VIEW \"" + renamedSchema + "\".\"' || matviewname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_matviews WHERE lower(schemaname) = '" + renamedSchema + "' AND matviewowner != '" + originalUser + "' ORDER BY matviewname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 5. Sequence
                rSql = "SELECT 'ALTER SEQUENCE \"" + renamedSchema + "\".\"' || sequencename || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_sequences WHERE lower(schemaname) = '" + renamedSchema + "' AND sequenceowner != '" + originalUser + "' ORDER BY sequencename";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 6. Functions
                rSql = "SELECT 'ALTER FUNCTION \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid " +
                       "WHERE lower(n.nspname) = '" + renamedSchema + "' AND nsppkgns = 0 AND p.prokind = 'f' " +
                       "AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.objid = p.oid AND d.deptype = 'e') " +
                       "AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != '" + originalUser + "' ORDER BY p.proname";
                // Extension-member functions are excluded here as in the general pass.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 7. Procedures
                rSql = "SELECT 'ALTER PROCEDURE \"' || n.nspname || '\".\"' || p.proname || '\"(' || pg_get_function_identity_arguments(p.oid) || ') OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid " +
                       "WHERE lower(n.nspname) = '" + renamedSchema + "' AND nsppkgns = 0 AND p.prokind = 'p' " +
                       "AND (SELECT rolname FROM pg_roles WHERE oid = p.proowner) != '" + originalUser + "' ORDER BY p.proname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 8. Packages
                rSql = "SELECT 'ALTER PACKAGE \"' || n.nspname || '\".\"' || p.pkgname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_pkg p JOIN pg_namespace n ON p.pkgnamespace = n.oid " +
                       "WHERE lower(n.nspname) = '" + renamedSchema + "' " +
                       "AND (SELECT rolname FROM pg_roles WHERE oid = p.pkgowner) != '" + originalUser + "' ORDER BY p.pkgname";
                // Packages are not filtered by nsppkgns here, matching the general package step.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 9. Types
                rSql = "SELECT 'ALTER TYPE \"' || n.nspname || '\".\"' || t.typname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_type t JOIN pg_namespace n ON t.typnamespace = n.oid " +
                       "WHERE lower(n.nspname) = '" + renamedSchema + "' " +
                       "AND n.nsppkgns = 0 " +
                       "AND t.typname NOT LIKE '\\_%' " +
                       "AND t.typtype IN ('c', 'b') " +
                       "AND (t.typrelid = 0 OR EXISTS (SELECT 1 FROM pg_class c WHERE c.oid = t.typrelid AND c.relkind = 'c')) " +
                       "AND (SELECT rolname FROM pg_roles WHERE oid = t.typowner) != '" + originalUser + "' ORDER BY t.typname";
                // Same type filters as the general pass: no array types, only base types and
                // standalone composite types.
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
                // 10. Synonyms
                rSql = "SELECT 'ALTER SYNONYM \"' || n.nspname || '\".\"' || s.synname || '\" OWNER TO \"" + originalUser + "\";' AS ddl_script " +
                       "FROM pg_synonym s JOIN pg_namespace n ON s.synnamespace = n.oid " +
                       "WHERE lower(n.nspname) = '" + renamedSchema + "' AND n.nsppkgns = 0 " +
                       "AND (SELECT rolname FROM pg_roles WHERE oid = s.owner) != '" + originalUser + "' ORDER BY s.synname";
                cloneBetweenPolarDBConnections(polarConn1, polarConn2, rSql);
            }
        }
    }

}
