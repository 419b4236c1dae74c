package com.aliyun.polardb.migration;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SchemaMigration {
  public static final Integer DB_TYPE_ORACLE = 0;
  private static Integer sourceDbType = 0;

    /**
     * Emits one ALTER USER ... DEFAULT ROLE statement per grantee. If no granted role is default
     * it emits NONE, if every one is it emits ALL, and otherwise it emits the comma list. For
     * example, roles A, B and C with A and B default give "DEFAULT ROLE A, B". LISTAGG and
     * string_agg skip the NULLs the CASE yields for non-default roles.
     */
    private static void setDefaultRole(Connection sourceConn, Connection polarConn) throws Exception {
        String querySql;
        // Objects.equals compares the boxed Integer values and tolerates null. Any value other
        // than DB_TYPE_ORACLE takes the PG branch.
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "WITH user_list AS (\n" +
                    "    -- 获取需要处理的用户/角色列表\n" +
                    "    SELECT ROLE AS name FROM DBA_ROLES WHERE " + oracleNonSystemRolesPredicate("") + "\n" +
                    "    UNION\n" +
                    "    SELECT USERNAME AS name FROM DBA_USERS WHERE " + oracleNonSystemUsersPredicate("") + "\n" +
                    "),\n" +
                    "role_stats AS (\n" +
                    "    -- 统计每个用户的角色情况\n" +
                    "    SELECT \n" +
                    "        GRANTEE,\n" +
                    "        COUNT(*) AS total_roles,\n" +
                    "        SUM(CASE WHEN DEFAULT_ROLE = 'YES' THEN 1 ELSE 0 END) AS default_roles,\n" +
                    "        LISTAGG(CASE WHEN DEFAULT_ROLE = 'YES' THEN GRANTED_ROLE END, ', ') \n" +
                    "            WITHIN GROUP (ORDER BY GRANTED_ROLE) AS default_role_list\n" +
                    "    FROM DBA_ROLE_PRIVS\n" +
                    "    WHERE GRANTEE IN (SELECT name FROM user_list)\n" +
                    "      AND GRANTEE NOT IN ('PDBADMIN')\n" +
                    "    GROUP BY GRANTEE\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    'ALTER USER ' || GRANTEE || ' DEFAULT ROLE ' || \n" +
                    "    CASE \n" +
                    "        WHEN default_roles = 0 THEN 'NONE'\n" +
                    "        WHEN default_roles = total_roles THEN 'ALL'\n" +
                    "        ELSE default_role_list\n" +
                    "    END || ';' AS ddl_script\n" +
                    "FROM role_stats\n" +
                    "ORDER BY GRANTEE";
        } else {
            // The PG branch double-quotes grantee names. The Oracle branch emits them unquoted.
            querySql = "WITH role_stats AS (\n" +
                    "    SELECT \n" +
                    "        grantee,\n" +
                    "        COUNT(*) AS total_roles,\n" +
                    "        SUM(CASE WHEN default_role = 'YES' THEN 1 ELSE 0 END) AS default_roles,\n" +
                    "        string_agg(\n" +
                    "            CASE WHEN default_role = 'YES' THEN granted_role END, \n" +
                    "            ', ' ORDER BY granted_role\n" +
                    "        ) AS default_role_list\n" +
                    "    FROM dba_role_privs\n" +
                    "    GROUP BY grantee\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    'ALTER USER \"' || grantee || '\" DEFAULT ROLE ' || \n" +
                    "    CASE \n" +
                    "        WHEN default_roles = 0 THEN 'NONE'\n" +
                    "        WHEN default_roles = total_roles THEN 'ALL'\n" +
                    "        ELSE default_role_list\n" +
                    "    END || ';' AS ddl_script\n" +
                    "FROM role_stats\n" +
                    "WHERE total_roles > 0\n" +
                    "ORDER BY grantee";
        }
        executeAndClone(sourceConn, polarConn, querySql);
    }

    /**
     * Verify functions are created first because the profiles below name them in
     * PASSWORD_VERIFY_FUNCTION. Profiles must exist before users are assigned to them at the end.
     */
    private static void createProfiles(Connection sourceConn, Connection polarConn) throws Exception {
        // functions
        String querySql;
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // DBA_SOURCE stores the body from "FUNCTION ..." onward, so lines are joined in LINE
            // order and prefixed with CREATE OR REPLACE. Limits of 'NULL' and the two built-in
            // verify functions are skipped.
            querySql = "SELECT 'CREATE OR REPLACE ' || LISTAGG(TEXT, CHR(10)) WITHIN GROUP (ORDER BY LINE) AS ddl_script\n" +
                "FROM DBA_SOURCE\n" +
                "WHERE NAME IN (\n" +
                "    SELECT DISTINCT LIMIT \n" +
                "    FROM DBA_PROFILES \n" +
                "    WHERE RESOURCE_NAME = 'PASSWORD_VERIFY_FUNCTION' \n" +
                "      AND LIMIT IS NOT NULL \n" +
                "      AND LIMIT <> 'NULL'\n" +
                "      AND LIMIT NOT IN ('ORA12C_VERIFY_FUNCTION', 'ORA12C_STIG_VERIFY_FUNCTION')\n" +
                ")\n" +
                "AND TYPE = 'FUNCTION'\n" +
                "AND OWNER = 'SYS'\n" +
                "GROUP BY NAME, TYPE, OWNER";
            executeAndCloneProfile(sourceConn, polarConn, querySql);
        } else {
            // pfpasswordverifyfunction is a function oid, and 0 means no function. GROUP BY emits
            // a function once even when several profiles share it.
            querySql = "SELECT pg_get_functiondef(pfpasswordverifyfunction) AS ddl_script\n" +
                "FROM pg_profile\n" +
                "WHERE pfpasswordverifyfunction != 0\n" +
                "GROUP BY pfpasswordverifyfunction";
            executeAndClone(sourceConn, polarConn, querySql);
        }

        // profiles
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // DEFAULT and the built-in profiles are not created here. DEFAULT is altered in the
            // next step instead.
            querySql = "SELECT DISTINCT 'CREATE PROFILE ' || PROFILE || ' LIMIT '\n" +
                "         || LISTAGG(RESOURCE_NAME || ' ' || LIMIT, ' ') WITHIN GROUP (ORDER BY RESOURCE_NAME)\n" +
                "         || ';' AS ddl_script\n" +
                "  FROM DBA_PROFILES WHERE RESOURCE_NAME IN (\n" +
                "'PASSWORD_LIFE_TIME',\n" +
                "'PASSWORD_REUSE_TIME',\n" +
                "'PASSWORD_REUSE_MAX',\n" +
                "'PASSWORD_VERIFY_FUNCTION',\n" +
                "'PASSWORD_GRACE_TIME',\n" +
                "'PASSWORD_LOCK_TIME',\n" +
                "'FAILED_LOGIN_ATTEMPTS'\n" +
                ") AND PROFILE NOT IN ('DEFAULT', 'ORA_CIS_PROFILE', 'ORA_STIG_PROFILE', 'MONITORING_PROFILE')\n" +
                "GROUP BY PROFILE";
        } else {
            // PG
            querySql = "SELECT \n" +
                    "    'CREATE PROFILE \"' || pfname || '\" LIMIT ' ||\n" +
                    "    CASE \n" +
                    "        WHEN pffailedloginattempts = -1 THEN 'FAILED_LOGIN_ATTEMPTS UNLIMITED '\n" +
                    "        WHEN pffailedloginattempts != -1 THEN 'FAILED_LOGIN_ATTEMPTS ' || pffailedloginattempts || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlifetime = -1 THEN 'PASSWORD_LIFE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlifetime != -1 THEN 'PASSWORD_LIFE_TIME ' || ROUND(pfpasswordlifetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusetime = -1 THEN 'PASSWORD_REUSE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordreusetime != -1 THEN 'PASSWORD_REUSE_TIME ' || ROUND(pfpasswordreusetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusemax = -1 THEN 'PASSWORD_REUSE_MAX UNLIMITED '\n" +
                    "        WHEN pfpasswordreusemax != -1 THEN 'PASSWORD_REUSE_MAX ' || pfpasswordreusemax || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlocktime = -1 THEN 'PASSWORD_LOCK_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlocktime != -1 THEN 'PASSWORD_LOCK_TIME ' || ROUND(pfpasswordlocktime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordgracetime = -1 THEN 'PASSWORD_GRACE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordgracetime != -1 THEN 'PASSWORD_GRACE_TIME ' || ROUND(pfpasswordgracetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordverifyfunction != 0 THEN \n" +
                    "            'PASSWORD_VERIFY_FUNCTION ' || \n" +
                    "            (SELECT proname \n" +
                    "             FROM pg_proc \n" +
                    "             WHERE oid = pfpasswordverifyfunction) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM pg_profile\n" +
                    "WHERE pfname NOT IN ('default')\n" +
                    "ORDER BY pfname";
        }
        executeAndCloneSkippingExistingProfiles(sourceConn, polarConn, querySql);

        // DEFAULT already exists on the target, so its limits are applied with ALTER rather than
        // CREATE.
        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            querySql = "SELECT DISTINCT 'ALTER PROFILE DEFAULT LIMIT '\n" +
                "         || LISTAGG(RESOURCE_NAME || ' ' || LIMIT, ' ') WITHIN GROUP (ORDER BY RESOURCE_NAME)\n" +
                "         || ';' AS ddl_script\n" +
                "  FROM DBA_PROFILES WHERE RESOURCE_NAME IN (\n" +
                "'PASSWORD_LIFE_TIME',\n" +
                "'PASSWORD_REUSE_TIME',\n" +
                "'PASSWORD_REUSE_MAX',\n" +
                "'PASSWORD_VERIFY_FUNCTION',\n" +
                "'PASSWORD_GRACE_TIME',\n" +
                "'PASSWORD_LOCK_TIME',\n" +
                "'FAILED_LOGIN_ATTEMPTS'\n" +
                ") AND PROFILE = 'DEFAULT'\n" +
                "GROUP BY PROFILE";
        } else {
            // PG
            querySql = "SELECT \n" +
                    "    'ALTER PROFILE \"default\" LIMIT ' ||\n" +
                    "    CASE \n" +
                    "        WHEN pffailedloginattempts = -1 THEN 'FAILED_LOGIN_ATTEMPTS UNLIMITED '\n" +
                    "        WHEN pffailedloginattempts != -1 THEN 'FAILED_LOGIN_ATTEMPTS ' || pffailedloginattempts || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlifetime = -1 THEN 'PASSWORD_LIFE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlifetime != -1 THEN 'PASSWORD_LIFE_TIME ' || ROUND(pfpasswordlifetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusetime = -1 THEN 'PASSWORD_REUSE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordreusetime != -1 THEN 'PASSWORD_REUSE_TIME ' || ROUND(pfpasswordreusetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordreusemax = -1 THEN 'PASSWORD_REUSE_MAX UNLIMITED '\n" +
                    "        WHEN pfpasswordreusemax != -1 THEN 'PASSWORD_REUSE_MAX ' || pfpasswordreusemax || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordlocktime = -1 THEN 'PASSWORD_LOCK_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordlocktime != -1 THEN 'PASSWORD_LOCK_TIME ' || ROUND(pfpasswordlocktime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordgracetime = -1 THEN 'PASSWORD_GRACE_TIME UNLIMITED '\n" +
                    "        WHEN pfpasswordgracetime != -1 THEN 'PASSWORD_GRACE_TIME ' || ROUND(pfpasswordgracetime::numeric / 86400, 4) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    CASE \n" +
                    "        WHEN pfpasswordverifyfunction != 0 THEN \n" +
                    "            'PASSWORD_VERIFY_FUNCTION ' || \n" +
                    "            (SELECT proname \n" +
                    "             FROM pg_proc \n" +
                    "             WHERE oid = pfpasswordverifyfunction) || ' '\n" +
                    "        ELSE ''\n" +
                    "    END ||\n" +
                    "    ';' AS ddl_script\n" +
                    "FROM pg_profile\n" +
                    "WHERE pfname = 'default'";
        }
        executeAndClone(sourceConn, polarConn, querySql);

        if (Objects.equals(sourceDbType, DB_TYPE_ORACLE)) {
            // Users on the built-in profiles skipped above are left out, since those profiles are
            // not created on the target.
            querySql = "SELECT 'ALTER USER ' || USERNAME || ' PROFILE ' || PROFILE || ';' AS ddl_script\n" +
                    "FROM DBA_USERS\n" +
                    "WHERE PROFILE NOT IN ('ORA_CIS_PROFILE', 'ORA_STIG_PROFILE', 'MONITORING_PROFILE')\n" +
                    "  AND " + oracleNonSystemUsersPredicate("") + "\n" +
                    "ORDER BY USERNAME";
        } else {
            // PG
            querySql = "SELECT 'ALTER USER \"' || USERNAME || '\" PROFILE \"' || PROFILE || '\";' AS ddl_script\n" +
                    "FROM DBA_USERS\n" +
                    "WHERE PROFILE IS NOT NULL AND PROFILE != ''\n" +
                    "ORDER BY USERNAME";
        }
        executeAndClone(sourceConn, polarConn, querySql);
    }

    /**
     * Order matters here: schemas first, then object DDL, then grants on those objects, then
     * synonyms. Each step needs what the earlier ones create.
     */
    public static void migrateObjects(Connection sourceConn, Connection polarConn) throws Exception {
        // 预先创建所有需要的schema（非DIRECTORY类型）
        if (GlobalConfig.OBJECTS == null || GlobalConfig.OBJECTS.isEmpty()) {
            throw new Exception("Please specify objects_to_migrate in config file");
        }
        for (GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            // DIRECTORY entries are not owned by a schema. QUEUE entries are handled by
            // migrateQueueObject, so neither gets a schema created here.
            if (obj.schema != null && !obj.schema.isEmpty() && !"DIRECTORY".equals(obj.type)
                    && !"QUEUE".equalsIgnoreCase(obj.type)) {
                createSchemaIfNotExists(polarConn, obj.schema);
            }
        }

        for(GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
            if ("QUEUE".equalsIgnoreCase(obj.type)) {
                migrateQueueObject(sourceConn, polarConn, obj);
                continue;
            }

            List<String> conditions = new ArrayList<>();

            // Directories are looked up without OWNER, so a configured schema must not narrow the
            // search for them.
            if (obj.schema != null && !obj.schema.isEmpty() && !"DIRECTORY".equals(obj.type)) {
                conditions.add("OWNER = " + quoteLiteral(obj.schema));
            }

            if (obj.type != null && !obj.type.isEmpty()) {
                conditions.add("OBJECT_TYPE = " + quoteLiteral(obj.type));
            }

            if (obj.name != null && !obj.name.isEmpty()) {
                // One name uses equality and several use IN. Both are quoted through quoteLiteral.
                if (obj.name.size() == 1) {
                    conditions.add("OBJECT_NAME = " + quoteLiteral(obj.name.get(0)));
                } else {
                    StringBuilder nameInClause = new StringBuilder();
                    nameInClause.append("OBJECT_NAME IN (");
                    for (int i = 0; i < obj.name.size(); i++) {
                        if (i > 0) nameInClause.append(", ");
                        nameInClause.append(quoteLiteral(obj.name.get(i)));
                    }
                    nameInClause.append(")");
                    conditions.add(nameInClause.toString());
                }
            }

            // Guards against a query with no WHERE terms, which would clone every object in
            // DBA_OBJECTS.
            if (conditions.isEmpty()) {
                throw new Exception("At least one of schema, type or name must be specified for object migration");
            }

            String baseCondition = String.join(" AND ", conditions);

            if (!obj.blacklist.isEmpty()) {
                StringBuilder blacklistInClause = new StringBuilder();
                blacklistInClause.append("OBJECT_NAME NOT IN (");
                for (int i = 0; i < obj.blacklist.size(); i++) {
                    if (i > 0) blacklistInClause.append(", ");
                    blacklistInClause.append(quoteLiteral(obj.blacklist.get(i)));
                }
                blacklistInClause.append(")");
                baseCondition = baseCondition + " AND " + blacklistInClause.toString();
            }

            String querySql;
            if ("DIRECTORY".equals(obj.type)) {
                // dbms_metadata.get_ddl expects underscores in type names, e.g. "PACKAGE BODY"
                // becomes "PACKAGE_BODY". Directories are fetched without the owner argument.
                querySql = "SELECT dbms_metadata.get_ddl(REPLACE(OBJECT_TYPE, ' ', '_'), OBJECT_NAME) ddl_script FROM DBA_OBJECTS WHERE " + baseCondition;
            } else {
                querySql = "SELECT dbms_metadata.get_ddl(REPLACE(OBJECT_TYPE, ' ', '_'), OBJECT_NAME, OWNER) ddl_script FROM DBA_OBJECTS WHERE " + baseCondition;
            }

            if ("TABLE".equals(obj.type)) {
                executeAndCloneSystemTable(sourceConn, polarConn, querySql);
            } else {
                executeAndClone(sourceConn, polarConn, querySql);
            }
        }

        // privileges
        if (!GlobalConfig.OBJECTS.isEmpty()) {
            for(GlobalConfig.DatabaseObject obj : GlobalConfig.OBJECTS) {
                // With no names, the loop runs once with a null name, so the grant query covers
                // the whole schema and type. The (String) cast is needed to get a list holding one
                // null; without it the null would be passed as the varargs array itself.
                List<String> namesToProcess = obj.name.isEmpty() ?
                    Arrays.asList((String)null) :
                    obj.name;

                for (String singleName : namesToProcess) {
                    List<String> conditions = new ArrayList<>();

                    // Unlike the object query, the schema is applied here for every type,
                    // including DIRECTORY.
                    if (obj.schema != null && !obj.schema.isEmpty()) {
                        conditions.add("p.OWNER = " + quoteLiteral(obj.schema));
                    }

                    if (singleName != null && !singleName.isEmpty()) {
                        conditions.add("p.TABLE_NAME = " + quoteLiteral(singleName));
                    }

                    if (obj.type != null && !obj.type.isEmpty()) {
                        conditions.add("o.OBJECT_TYPE = " + quoteLiteral(obj.type));
                    }

                    if (conditions.isEmpty()) {
                        throw new Exception("At least one of schema, type or name must be specified for privilege migration");
                    }

                    String baseCondition = String.join(" AND ", conditions);

                    if (!obj.blacklist.isEmpty()) {
                        StringBuilder blacklistInClause = new StringBuilder();
                        blacklistInClause.append("p.TABLE_NAME NOT IN (");
                        for (int i = 0; i < obj.blacklist.size(); i++) {
                            if (i > 0) blacklistInClause.append(", ");
                            blacklistInClause.append(quoteLiteral(obj.blacklist.get(i)));
                        }
                        blacklistInClause.append(")");
                        baseCondition = baseCondition + " AND " + blacklistInClause;
                    }

                    // This query uses Oracle syntax. Oracle treats NULL as an empty string in ||,
                    // so a CASE without ELSE simply adds nothing. That covers the object-type
                    // prefix for anything other than procedures and functions, and WITH GRANT
                    // OPTION when the grant is not grantable. Owner and object name are
                    // double-quoted, while the grantee is emitted as stored.
                    String querySql = "SELECT \n" +
                            "    'GRANT ' || p.PRIVILEGE || ' ON ' || \n" +
                            "    CASE WHEN o.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION') THEN o.OBJECT_TYPE || ' ' END ||\n" +
                            "    '\"' || p.OWNER || '\".\"' || p.TABLE_NAME || '\" TO ' || p.GRANTEE ||\n" +
                            "    CASE WHEN p.GRANTABLE = 'YES' THEN ' WITH GRANT OPTION' END ||\n" +
                            "    ';' AS ddl_script\n" +
                            "FROM DBA_TAB_PRIVS p\n" +
                            "JOIN DBA_OBJECTS o ON p.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = p.OWNER\n" +
                            "WHERE " + baseCondition + "\n" +
                            "AND p.TABLE_NAME NOT LIKE 'BIN$%' \n" +
                            "ORDER BY p.GRANTEE, p.OWNER, p.TABLE_NAME, p.PRIVILEGE, p.GRANTABLE";
                    executeAndClone(sourceConn, polarConn, querySql);
                }
            }
        }

        // Create synonyms for migrated objects
        createSynonymsForMigratedObjects(sourceConn, polarConn);
    }

    /**
     * Returns a condition on DBA_QUEUES aliased as q. When schema, names and blacklist are all
     * empty it returns "1 = 1", so callers can always append it after AND.
     */
    public static String buildQueueFilter(GlobalConfig.DatabaseObject obj) {
        List<String> conditions = new ArrayList<>();
        if (obj.schema != null && !obj.schema.isEmpty()) {
            conditions.add("q.OWNER = " + quoteLiteral(obj.schema));
        }
        if (obj.name != null && !obj.name.isEmpty()) {
            StringBuilder names = new StringBuilder("q.NAME IN (");
            for (int i = 0; i < obj.name.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(quoteLiteral(obj.name.get(i)));
            }
            conditions.add(names.append(")").toString());
        }
        if (obj.blacklist != null && !obj.blacklist.isEmpty()) {
            StringBuilder names = new StringBuilder("q.NAME NOT IN (");
            for (int i = 0; i < obj.blacklist.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(quoteLiteral(obj.blacklist.get(i)));
            }
            conditions.add(names.append(")").toString());
        }
        return conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
    }

    /**
     * Builds DDL for the object types used as queue payloads. The type must exist on the target
     * before its queue tables can be created. OBJECT_TYPE holds "OWNER.TYPE" and is split at the
     * first dot, so "APP.MSG_T" gives owner APP and name MSG_T. Entries without a dot, and types
     * owned by SYS or SYSTEM, are dropped. DISTINCT emits each shared type once.
     */
    public static String buildQueuePayloadTypeDdlQuery(String filter) {
        return "SELECT dbms_metadata.get_ddl('TYPE', t.type_name, t.type_owner) ddl_script FROM (" +
                "SELECT DISTINCT SUBSTR(qt.OBJECT_TYPE, INSTR(qt.OBJECT_TYPE, '.') + 1) type_name, " +
                "SUBSTR(qt.OBJECT_TYPE, 1, INSTR(qt.OBJECT_TYPE, '.') - 1) type_owner " +
                "FROM DBA_QUEUE_TABLES qt " +
                "WHERE TRIM(qt.TYPE) = 'OBJECT' " +
                "AND qt.OBJECT_TYPE IS NOT NULL " +
                "AND INSTR(qt.OBJECT_TYPE, '.') > 0 " +
                "AND SUBSTR(qt.OBJECT_TYPE, 1, INSTR(qt.OBJECT_TYPE, '.') - 1) NOT IN ('SYS', 'SYSTEM') " +
                "AND EXISTS (SELECT 1 FROM DBA_QUEUES q WHERE q.OWNER = qt.OWNER AND q.QUEUE_TABLE = qt.QUEUE_TABLE AND " +
                filter + ")) t ORDER BY t.type_owner, t.type_name";
    }

    /**
     * Doubles every single quote so the value can sit inside a SQL string literal, e.g. O'Brien
     * becomes 'O''Brien'. A null value becomes the literal 'null' through String.valueOf, not SQL
     * NULL.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

}
