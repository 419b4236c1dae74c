package com.aliyun.polardb.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMigration {
    private static final Logger debugLogger = LogManager.getLogger(SchemaMigration.class.getName() + ".debug");

    private static void migrateMviewIndexesFromOracle(Connection sourceConn, Connection polarConn) throws Exception {
        Statement sourceStmt = null;
        ResultSet rs = null;
        Statement polarStmt = null;

        // 构建schema重命名映射 (源Schema -> 目标Schema)
        Map<String, String> schemaRenameMap = new HashMap<>();
        if (GlobalConfig.SCHEMA_RENAME_RULES != null) {
            for (GlobalConfig.SchemaRenameRule rule : GlobalConfig.SCHEMA_RENAME_RULES) {
                // Source keys are uppercased and targets lowercased, and line 84 uppercases the
                // owner before lookup, so matching ignores case. If two rules share a source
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
                    String expressionList = getFunctionIndexExpressions(sourceConn, indexOwner, indexName, tableName);
                    
                    // 含 || 的表达式整体加括号
                    expressionList = wrapFunctionIndexExpression(expressionList);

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
                    // An owner change failure is logged only. The index created at line 132 stays
                    // in place.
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
                    expressions.append(columnExpression);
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
        // This tests the whole comma-joined list from line 111, so it wraps the entire string. For
        // example, `"A"||"B"` becomes `("A"||"B")`.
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

}
