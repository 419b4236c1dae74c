package com.aliyun.polardb.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {
    /**
     * A separate ".debug" logger name lets this class's detailed output be routed apart from other
     * log output in the log4j configuration.
     */
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

    public static final Integer DB_TYPE_ORACLE = 0;

    /**
     * The default of 0 equals DB_TYPE_ORACLE, so grant rewriting applies unless this is changed.
     */
    private static Integer sourceDbType = 0;

    /**
     * These two maps are static and passed to rewriteObjectGrantToRealCase, so their contents are
     * shared by every grant processed in the run.
     */
    private static final Map<String, String> POLAR_SCHEMA_CASE = new HashMap<>();
    private static final Map<String, String> POLAR_OBJECT_CASE = new HashMap<>();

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
                String errorMsg = e.getMessage();
                logExecutionError(sql, errorMsg);
                return;
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logExecutionError(sql, errorMsg);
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
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, 3, e.getMessage());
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
                            java.sql.Connection oracleConnNew = getSourceConnection();
                            oracleStmt = createStatementForConnection(oracleConnNew);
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
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, 3,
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
                                3);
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
        executeAndCloneInternal(oracleConn, polarConn, sql, transformer, Collections.emptySet(),
                Collections.emptySet());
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
                String errorMsg = e.getMessage();
                logExecutionError(sql, errorMsg);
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
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, 3, e.getMessage());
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
                            java.sql.Connection oracleConnNew = getSourceConnection();
                            oracleStmt = createStatementForConnection(oracleConnNew);
                            debugLogger.info(
                                    "Reconnected successfully on attempt {}. Re-executing query and skipping {} processed records.",
                                    attempt, recordCount);
                            rs = oracleStmt.executeQuery(sql);
                            int skipRecords = recordCount;
                            for (int i = 0; i < skipRecords; i++) {
                                if (!rs.next()) {
                                    break;
                                }
                            }
                            reconnected = true;
                            break;
                        } catch (Exception ex) {
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, 3,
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
                                3);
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

    @FunctionalInterface
    private interface DdlTransformer {
        String transform(String ddl);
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
                String errorMsg = e.getMessage();
                logExecutionError(sql, errorMsg);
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
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        debugLogger.error(
                                "Network error while fetching data from PolarDB (attempt {}/{}): {}. Attempting to reestablish connection.",
                                attempt, 3, e.getMessage());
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
                            debugLogger.error("Reconnect attempt {}/{} failed: {}", attempt, 3,
                                    ex.getMessage());
                        }
                    }
                    if (reconnected) {
                        if (!rs.next())
                            break;
                        recordCount++;
                        ProgressPrinter.tick();
                    } else {
                        debugLogger.error("All {} reconnect attempts failed. Aborting.", 3);
                        throw e;
                    }
                }
                String ddlScript = rs.getString("ddl_script");
                debugLogger.debug("Executing SQL on PolarDB connection2: {}", ddlScript);
                try {
                    polarStmt2.executeUpdate(ddlScript);
                    logExecutionSuccess(ddlScript);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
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
                    String errorMsg = e.getMessage();
                    logExecutionError(ddlScript, errorMsg);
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
                    String errorMsg = e.getMessage();
                    logExecutionError(publicDdlScript, errorMsg);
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
            String errorMsg = e.getMessage();
            logExecutionError(ddlSql, errorMsg);
        }
        return null;
    }

}
