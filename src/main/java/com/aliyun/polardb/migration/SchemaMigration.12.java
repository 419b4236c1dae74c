package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {
    // 获取不同级别的日志器
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");
    private static final Logger successLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".success");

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
                    boolean hasNext;
                    try {
                        hasNext = rs.next();
                        if (!hasNext) break;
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
                            int skipCount = count;
                            // The failed fetch was for row count+1, so after skipping the count
                            // rows already inserted, the next call lands on that row. If it is
                            // gone, the table ends. This resume by position holds only if the
                            // re-run SELECT returns rows in the same order as the first run.
                            for (int i = 0; i < skipCount && rs.next(); i++) { /* skip */ }
                            if (!rs.next()) break;
                        } else {
                            throw e;
                        }
                    }

                    // 构建 INSERT 语句
                    StringBuilder insertSql = new StringBuilder();
                    insertSql.append("INSERT INTO ").append(fullTableName).append(" VALUES (");

                    for (int i = 1; i <= columnCount; i++) {
                        if (i > 1) insertSql.append(", ");

                        // NULL becomes the bare keyword. String, Date and Timestamp values are
                        // quoted with single quotes doubled, so O'Brien becomes 'O''Brien'. Every
                        // other type is written unquoted through toString().
                        Object value = rs.getObject(i);
                        if (value == null) {
                            insertSql.append("NULL");
                        } else if (value instanceof String || value instanceof java.sql.Date || value instanceof java.sql.Timestamp) {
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
                String destSchema = rule.destSchema;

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
            + "TABLESPACE\\s+\"?[A-Za-z0-9_$]+\"?|STORAGE\\s*\\([^)]*\\))";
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

}
