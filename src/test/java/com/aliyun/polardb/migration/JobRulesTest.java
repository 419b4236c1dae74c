/*
 * JUnit tests that run the program with a given YAML config and step switches against prepared
 * source and destination databases, then check the printed output, the logs and the destination
 * catalogs. Each test seeds both sides with SQL, runs one or more steps, and asserts exact
 * statement text with contains and lacks, or exact query rows with assertEquals. They cover
 * revokes during privilege sync, DDL clean-up, pending re-grant files, error grouping in the
 * summary, version-dependent user filters, index renaming, schema merging and a PolarDB source.
 */
package com.aliyun.polardb.migration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The rules, branches and error paths the jobs rest on, through runs against the stand-ins. */
public class JobRulesTest extends StandinTest {

    @Test
    public void revokeSideOfEachPrivilegeSync() throws Exception {
        s.source(PEOPLE + EMP);
        s.dest("""
                CREATE USER scott; CREATE USER other; CREATE ROLE app_read;
                CREATE SCHEMA "APP"; CREATE TABLE "APP"."EMP" (id int); CREATE TABLE "APP"."LOCAL_ONLY" (id int);
                GRANT SELECT ON "APP"."EMP", "APP"."LOCAL_ONLY" TO scott;
                GRANT app_read TO scott;
                INSERT INTO sys.dba_sys_privs VALUES ('CREATE VIEW', 'SCOTT', 'NO'), ('CREATE VIEW', 'OTHER', 'NO');
                """);
        // The destination holds grants the source lacks, and running the three grant steps must
        // take them back; OTHER's matching CREATE VIEW row must produce no statement at all.
        Standin.Run r = s.run("", "--grant-system-privileges", "--grant-object-privileges", "--grant-roles");
        contains(r.error, "REVOKE CREATE VIEW FROM \"SCOTT\";");
        lacks(r.error, "FROM \"OTHER\"");
        contains(r.ok, "REVOKE SELECT ON \"APP\".\"EMP\" FROM \"scott\";", "REVOKE \"app_read\" FROM \"scott\";");
        // Expected f|t|0: SELECT on APP.EMP is revoked, the grant on LOCAL_ONLY, a table only the
        // destination has, stays, and scott is left in no role.
        assertEquals(List.of("f|t|0"), s.query("SELECT has_table_privilege('scott', '\"APP\".\"EMP\"', 'SELECT'),"
                + " has_table_privilege('scott', '\"APP\".\"LOCAL_ONLY\"', 'SELECT'),"
                + " (SELECT count(*) FROM pg_auth_members WHERE member = 'scott'::regrole)"));
    }

    @Test
    public void tableDdlIsStrippedOfStorageClauses() throws Exception {
        s.source("""
                INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'T', 'TABLE');
                INSERT INTO STANDIN_DDL VALUES ('TABLE', 'APP', 'T', 'CREATE TABLE "APP"."T" ("ID" NUMERIC, "NAME" VARCHAR(10), reverse_flag INT, CONSTRAINT "T_PK" PRIMARY KEY ("ID") USING INDEX PCTFREE 10 INITRANS 2 MAXTRANS 255 COMPUTE STATISTICS STORAGE(INITIAL 65536 NEXT 1048576 MINEXTENTS 1 BUFFER_POOL DEFAULT) TABLESPACE "USERS" ENABLE, CONSTRAINT "T_CK" CHECK ("ID" > 0) ENABLE) SEGMENT CREATION DEFERRED PCTFREE 10 PCTUSED 40 INITRANS 1 MAXTRANS 255 COMPRESS FOR OLTP LOGGING STORAGE(INITIAL 65536 NEXT 1048576) TABLESPACE "USERS" PARALLEL 4');
                """);
        // The expected DDL keeps only the columns and constraint definitions: USING INDEX with its
        // storage options, ENABLE, SEGMENT CREATION, PCTFREE, COMPRESS, LOGGING, STORAGE,
        // TABLESPACE and PARALLEL all go, while the column reverse_flag INT stays intact. The
        // trailing newline requires nothing after the closing parenthesis.
        Standin.Run r = s.run("objects_to_migrate: [{schema: APP, type: TABLE}]\n", "--migrate-objects");
        contains(r.ok, "CREATE TABLE \"APP\".\"T\" (\"ID\" NUMERIC, \"NAME\" VARCHAR(10), reverse_flag INT, CONSTRAINT \"T_PK\" PRIMARY KEY (\"ID\"),"
                + " CONSTRAINT \"T_CK\" CHECK (\"ID\" > 0))\n");
        // Both constraints must exist on the created table, sorted by name: T_CK before T_PK.
        assertEquals(List.of("T_CK", "T_PK"), s.query("SELECT conname FROM pg_constraint WHERE conrelid = '\"APP\".\"T\"'::regclass ORDER BY 1"));
    }

    @Test
    public void grantsOnMissingObjectsGoToPendingRegrantFiles() throws Exception {
        s.source(PEOPLE + """
                INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'GONE', 'TABLE');
                INSERT INTO DBA_TAB_PRIVS (GRANTEE, OWNER, TABLE_NAME, PRIVILEGE) VALUES ('SCOTT', 'APP', 'GONE', 'SELECT');
                """);
        s.dest("CREATE USER scott; CREATE SCHEMA \"APP\"");
        // APP.GONE is listed on the source with a grant to SCOTT but has no table on the
        // destination, so the grant is set aside for later rather than run.
        Standin.Run r = s.run("", "--grant-object-privileges");
        contains(r.out, "Pending re-grant (object not yet created): 1 grants on 1 objects");
        File[] files = r.logs.toFile().listFiles((d, n) -> n.startsWith("regrant_"));
        java.util.Arrays.sort(files); // README, get_ddl, grants
        // Exactly three regrant_ files are written; each is checked in turn for the object list,
        // the source query that fetches GONE's DDL, and the grant to replay.
        assertEquals(3, files.length);
        contains(Standin.read(files[0].toPath()), "APP.GONE  (grantees: SCOTT)");
        contains(Standin.read(files[1].toPath()), "WHERE OWNER = 'APP' AND OBJECT_NAME = 'GONE'", "'GONE', 'APP') AS ddl");
        contains(Standin.read(files[2].toPath()), "GRANT SELECT ON \"APP\".\"GONE\" TO SCOTT;");
    }

    @Test
    public void summaryGroupsFailuresIntoErrorCategories() throws Exception {
        s.source("""
                INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'DUP', 'TABLE'), ('APP', 'BAD', 'TABLE'),
                  ('APP', 'V', 'VIEW');
                INSERT INTO STANDIN_DDL VALUES ('TABLE', 'APP', 'DUP', 'CREATE TABLE "APP"."DUP" ("ID" INT)'),
                  ('TABLE', 'APP', 'BAD', 'CREATE TABLE "APP"."BAD" ("ID" INT INVISIBLE)'),
                  ('VIEW', 'APP', 'V', 'CREATE VIEW "APP"."V" AS SELECT * FROM "APP"."MISSING"');
                INSERT INTO DBA_TAB_PRIVS (GRANTEE, OWNER, TABLE_NAME, PRIVILEGE) VALUES ('NOBODY', 'APP', 'DUP', 'SELECT');
                """);
        s.dest("CREATE SCHEMA \"APP\"; CREATE TABLE \"APP\".\"DUP\" (id int)");
        // Four failures, one per category: DUP already exists on the destination, the INVISIBLE
        // column keyword is a syntax error, view V selects from APP.MISSING, and the grant goes to
        // NOBODY, a role the destination lacks. The summary also quotes the syntax error as its
        // sample.
        Standin.Run r = s.run("objects_to_migrate: [{schema: APP, type: TABLE}, {schema: APP, type: VIEW}]\n", "--migrate-objects");
        contains(r.out, "Failed: 4", "Error categories:", "- 目标对象已存在: 1", "- SQL 语法不兼容: 1", "- 依赖对象不存在: 1",
                "- 授权目标角色缺失: 1", "Sample: ERROR: syntax error at or near \"INVISIBLE\"");
    }

    @Test
    public void oraclePredicatesFollowTheSourceVersion() throws Exception {
        s.source("""
                UPDATE "V$INSTANCE" SET VERSION = '11.2.0.4.0';
                INSERT INTO DBA_USERS (USERNAME, ORACLE_MAINTAINED) VALUES ('APP', 'N'), ('OUTLN', 'N'), ('APEX_050100', 'N'),
                  ('LEGACY', 'Y');
                """);
        // With VERSION 11.2.0.4.0 the major version is 11 and ORACLE_MAINTAINED is not used:
        // LEGACY, flagged Y, is still created, while OUTLN and the APEX_ user are left out by
        // name.
        Standin.Run r = s.run("", "--create-users");
        contains(r.debug, "Detected Oracle major version via JDBC metadata: 11");
        contains(r.ok, "CREATE USER APP;", "CREATE USER LEGACY;");
        lacks(r.ok, "OUTLN", "APEX");
        // At 19.3.0.0.0 the flag decides instead: OUTLN and APEX_050100, flagged N, are created,
        // and LEGACY, flagged Y, is not.
        s.source("UPDATE \"V$INSTANCE\" SET VERSION = '19.3.0.0.0';\n");
        r = s.run("", "--create-users");
        contains(r.ok, "CREATE USER OUTLN;", "CREATE USER APEX_050100;");
        lacks(r.ok, "LEGACY");
    }

    @Test
    public void removeIndexSuffixFallsBackAndSkipsConflicts() throws Exception {
        s.source("""
                INSERT INTO DBA_INDEXES (OWNER, INDEX_NAME, TABLE_OWNER, TABLE_NAME) VALUES ('APP', 'X_PK_INDEX', 'APP', 'T'),
                  ('APP', 'Y', 'APP', 'T'), ('APP', 'Z_INDEX', 'APP', 'T');
                INSERT INTO DBA_CONSTRAINTS (OWNER, CONSTRAINT_NAME, CONSTRAINT_TYPE, TABLE_NAME) VALUES ('APP', 'C1', 'P', 'T');
                """);
        s.dest("""
                CREATE SCHEMA "APP"; CREATE TABLE "APP"."T" (a int, b int, c int, d int, e int); CREATE TABLE "APP"."Y" (id int);
                CREATE INDEX "X_PK_INDEX_CONSTRAINT" ON "APP"."T" (a); CREATE INDEX "Y_INDEX" ON "APP"."T" (b);
                CREATE INDEX "Z_INDEX" ON "APP"."T" (c); CREATE INDEX "C1_CONSTRAINT" ON "APP"."T" (d);
                CREATE INDEX "W_INDEX" ON "APP"."T" (e);
                """);
        // Outcome per destination index: X_PK_INDEX_CONSTRAINT drops _CONSTRAINT to match the
        // source index X_PK_INDEX, and C1_CONSTRAINT becomes C1, a name found only among source
        // constraints. Z_INDEX already matches and W_INDEX has no source name, so both stay.
        // Y_INDEX would become Y, which the table APP.Y already uses in that schema, so it is
        // skipped and logged.
        Standin.Run r = s.run("", "--remove-index-suffix");
        assertEquals(List.of("C1", "W_INDEX", "X_PK_INDEX", "Y_INDEX", "Z_INDEX"),
                s.query("SELECT indexname FROM pg_indexes WHERE schemaname = 'APP' ORDER BY 1"));
        contains(r.error, "ALTER INDEX \"APP\".\"Y_INDEX\" RENAME TO \"Y\" -- SKIPPED");
    }

    @Test
    public void renameSchemasMergesIntoAnExistingSchema() throws Exception {
        s.dest("""
                CREATE SCHEMA a; CREATE TABLE a.t (id int);
                CREATE SCHEMA b; CREATE TABLE b.t1 (id int); CREATE TABLE b.t2 (id int); CREATE SCHEMA b2; CREATE TABLE b2.t2 (id int);
                CREATE SCHEMA c; CREATE TABLE c.t (id int); CREATE SCHEMA c2;
                """);
        // Upper-case rule names match lower-case schemas in three cases. a2 does not exist, so a
        // is renamed outright. b2 exists and already has t2, so only b.t1 moves and b keeps its
        // clashing t2 with a warning. c2 exists empty, so c.t moves and c is removed.
        Standin.Run r = s.run("schema_rename_rules: [{source_schema: A, dest_schema: a2}, {source_schema: B, dest_schema: b2},"
                + " {source_schema: C, dest_schema: c2}]\n", "--rename-schemas");
        assertEquals(List.of("a2.t", "b.t2", "b2.t1", "b2.t2", "c2.t"), s.query("SELECT schemaname || '.' || tablename"
                + " FROM pg_tables WHERE schemaname IN ('a', 'a2', 'b', 'b2', 'c', 'c2') ORDER BY 1"));
        assertEquals(List.of("a2", "b", "b2", "c2"), s.query("SELECT nspname FROM pg_namespace WHERE nspname ~ '^[abc]2?$' ORDER BY 1"));
        contains(r.out, "[警告] Source schema 'b' still has 1 object(s)");
    }

    @Test
    public void polardbSourceBranches() throws Exception {
        // The source side is reset and seeded on SOURCE_PORT as a PolarDB database, and source_url
        // below points the run at that port, so each step reads its data from PolarDB catalogs.
        Standin.reset(Standin.SOURCE_PORT);
        Standin.dest(Standin.SOURCE_PORT, """
                CREATE ROLE r_src; CREATE USER u_src; CREATE SCHEMA s1; CREATE TABLE s1.t (id int);
                GRANT SELECT ON s1.t TO u_src; GRANT r_src TO u_src;
                CREATE MATERIALIZED VIEW s1.mv AS SELECT 1 AS id; CREATE INDEX mv_ix ON s1.mv (id);
                CREATE SEQUENCE s1.sq; GRANT SELECT, USAGE ON SEQUENCE s1.sq TO u_src;
                CREATE FUNCTION s1.f() RETURNS int LANGUAGE sql AS 'SELECT 1'; GRANT EXECUTE ON FUNCTION s1.f() TO u_src;
                INSERT INTO sys.dba_sys_privs VALUES ('CREATE SESSION', 'U_SRC', 'YES'), ('CREATE TABLE', 'R_SRC', 'NO');
                INSERT INTO sys.pg_profile (pfname, pffailedloginattempts) VALUES ('p1', 3);
                INSERT INTO sys.dba_users VALUES ('u_src', 'p1');
                INSERT INTO sys.pg_context VALUES ('CTX1', 's1', 'pkg', 'g');
                """);
        // Revoking EXECUTE from PUBLIC leaves the function callable only through an explicit
        // grant, so the EXECUTE check on u_src below reflects the migrated grant.
        s.dest("CREATE SCHEMA s1; CREATE TABLE s1.t (id int); CREATE MATERIALIZED VIEW s1.mv AS SELECT 1 AS id; CREATE SEQUENCE s1.sq;"
                + " CREATE FUNCTION s1.f() RETURNS int LANGUAGE sql AS 'SELECT 1'; REVOKE EXECUTE ON FUNCTION s1.f() FROM PUBLIC");
        Standin.Run r = s.runWith("source_url: jdbc:polardb-standin://localhost:" + Standin.SOURCE_PORT + "/polardb\n",
                "source_username: postgres\n", "--create-roles", "--create-users", "--grant-system-privileges",
                "--grant-object-privileges", "--grant-roles", "--set-default-roles", "--create-profiles",
                "--migrate-contexts", "--migrate-mview-indexes");
        // Row r_src|f|t|t|mv_ix|t|f|t|f: r_src cannot log in, u_src gains SELECT on s1.t and
        // membership in r_src, and mv_ix is recreated on the materialized view. The sequence USAGE
        // and function EXECUTE grants arrive without grant option.
        assertEquals(List.of("r_src|f|t|t|mv_ix|t|f|t|f"), s.query("SELECT rolname, rolcanlogin,"
                + " has_table_privilege('u_src', 's1.t', 'SELECT'), pg_has_role('u_src', 'r_src', 'MEMBER'),"
                + " (SELECT indexname FROM pg_indexes WHERE schemaname = 's1'), has_sequence_privilege('u_src', 's1.sq', 'USAGE'),"
                + " has_sequence_privilege('u_src', 's1.sq', 'SELECT WITH GRANT OPTION'), has_function_privilege('u_src', 's1.f()', 'EXECUTE'),"
                + " has_function_privilege('u_src', 's1.f()', 'EXECUTE WITH GRANT OPTION') FROM pg_roles WHERE rolname = 'r_src'"));
        contains(r.ok, "CREATE USER \"u_src\";");
        // YES in the admin column adds WITH ADMIN OPTION, u_src gets DEFAULT ROLE ALL and profile
        // p1, and the context keeps its global access.
        contains(r.error, "GRANT CREATE SESSION TO U_SRC WITH ADMIN OPTION;", "GRANT CREATE TABLE TO R_SRC;",
                "ALTER USER \"u_src\" DEFAULT ROLE ALL;", "CREATE PROFILE \"p1\" LIMIT FAILED_LOGIN_ATTEMPTS 3 ",
                "ALTER USER \"u_src\" PROFILE \"p1\";", "CREATE OR REPLACE CONTEXT \"CTX1\" USING \"s1\".\"pkg\" ACCESSED GLOBALLY");
        // No line in r.error may end with the word null, so each value these statements take from
        // the catalogs must be filled in.
        lacks(r.error, " null\n");
    }
}
