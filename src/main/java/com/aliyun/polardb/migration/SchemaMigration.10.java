package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {

    final static private Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

    final static private Logger errorLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".error");

    
    private static final MigrationStats migrationStats = new MigrationStats();

    /** Source DB type constant for Oracle. */
    public static final Integer DB_TYPE_ORACLE = 0;
    private static Integer sourceDbType = DB_TYPE_ORACLE;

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
            PreparedStatement s1 = sourceConn.prepareStatement(idxSql);
            s1.setString(1, owner);
            s1.setString(2, table);
            ResultSet r1 = s1.executeQuery();
            sb.append("indexes=[");
            boolean first = true;
            while (r1.next()) {
                if (!first) sb.append(", ");
                sb.append(r1.getString("INDEX_NAME"));
                first = false;
            }
            sb.append("] ");
            r1.close();
            s1.close();

            // Query constraints on this table
            String conSql = "SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM DBA_CONSTRAINTS "
                    + "WHERE OWNER = ? AND TABLE_NAME = ? "
                    + "AND CONSTRAINT_TYPE IN ('P','U','R')";
            PreparedStatement s2 = sourceConn.prepareStatement(conSql);
            s2.setString(1, owner);
            s2.setString(2, table);
            ResultSet r2 = s2.executeQuery();
            sb.append("constraints=[");
            first = true;
            while (r2.next()) {
                if (!first) sb.append(", ");
                sb.append(r2.getString("CONSTRAINT_NAME"))
                  .append("(").append(r2.getString("CONSTRAINT_TYPE")).append(")");
                first = false;
            }
            sb.append("]");
            r2.close();
            s2.close();

            debugLogger.debug(sb.toString());
        } catch (Exception ex) {
            debugLogger.debug("  -> Failed to query Oracle table objects for "
                + "\"" + schemaName + "\".\"" + tableName + "\": " + ex.getMessage());
        }
    }

}
