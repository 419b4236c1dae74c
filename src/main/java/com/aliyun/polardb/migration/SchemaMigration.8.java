package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates target DDL from source catalog queries and applies it to PolarDB. Individual statement
 * failures are logged rather than thrown.
 */
public class SchemaMigration {

    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    public static final Integer DB_TYPE_ORACLE = 0;
    public static final Integer DB_TYPE_POLARDB = 1;
    /**
     * Both context and index migration branch on this value, and it starts as Oracle.
     */
    private static Integer sourceDbType = DB_TYPE_ORACLE;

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

}
