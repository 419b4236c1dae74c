/*
 * End-to-end JUnit tests, one per step switch plus one for what every run prints, each running the
 * program with a YAML config against prepared source and destination databases. A test seeds rows
 * with SQL, runs a step, and checks the resulting destination state through catalog queries or the
 * statements found in r.ok and r.error. Many tests run the same step twice to show that objects
 * already present count as skipped rather than failed. The config keys used here are those
 * GlobalConfig.load reads.
 */
package com.aliyun.polardb.migration;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** One test a job of shared/JOBS.md, each a run of the start class against the stand-ins. */
public class JobsTest extends StandinTest {

    @Test
    public void everyRunPrintsBannerSummaryAndMaskedLogs() throws Exception {
        // dest_url carries password=url-secret, which maskedJdbcUrl turns into password=****** in
        // the debug log; lacks then checks that none of the listed secrets appear there.
        Standin.Run r = s.run("dest_url: jdbc:polardb-standin://localhost:" + Standin.PORT + "/polardb?password=url-secret\n",
                "--create-roles");
        // Passing r.out as the assertion message prints the whole console output when the exit
        // code is not 0.
        assertEquals(r.out, 0, r.exit);
        contains(r.out, "polardb-schema-migration version: v", "Migration summary:", "No failed SQL recorded.",
                "OK SQL: " + r.logs + "/ok_sql_", "Error SQL: " + r.logs + "/error_sql_", "Debug: " + r.logs + "/debug_");
        // Exactly three files are written to the log directory: the ok, error and debug logs whose
        // paths the summary prints.
        assertEquals(3, r.logs.toFile().list().length);
        contains(r.debug, "password=******", "Source session identity: db_name=",
                "Destination session identity: database=polardb");
        lacks(r.debug, "dest-secret", "url-secret", "password=sa");
    }

    @Test
    public void createPolarBuiltinObjects() throws Exception {
        Standin.Run r = s.run("", "--create-polar-builtin-objects");
        // After the step both roles PUBLIC and system exist, and the schema system is owned by
        // system.
        assertEquals(List.of("PUBLIC", "system"), s.query("SELECT rolname FROM pg_roles WHERE rolname IN ('PUBLIC', 'system') ORDER BY 1"));
        assertEquals(List.of("system"), s.query("SELECT pg_get_userbyid(nspowner) FROM pg_namespace WHERE nspname = 'system'"));
        contains(r.error, "CREATE EXTENSION IF NOT EXISTS polar_builtin_role;");
    }

    @Test
    public void createRolesSkipsExistingOnes() throws Exception {
        s.source(PEOPLE);
        String yaml = "oracle_extra_system_roles: [app_write]\n";
        // app_write is named as an extra system role, so neither it nor dba is created; of the
        // three, only app_read appears.
        s.run(yaml, "--create-roles");
        assertEquals(List.of("app_read"), s.query("SELECT rolname FROM pg_roles WHERE rolname IN ('app_read', 'app_write', 'dba')"));
        // The second run finds app_read already present, giving Skipped: 1 and Failed: 0.
        contains(s.run(yaml, "--create-roles").out, "Failed: 0, Skipped: 1");
    }

    @Test
    public void createUsersSkipsExistingOnes() throws Exception {
        s.source(PEOPLE);
        String yaml = "oracle_extra_system_users: [BOB]\n";
        // BOB is listed as an extra system user and sys is not created either; app and scott are
        // created with login rights.
        s.run(yaml, "--create-users");
        assertEquals(List.of("app|t", "scott|t"),
                s.query("SELECT rolname, rolcanlogin FROM pg_roles WHERE rolname IN ('app', 'scott', 'bob', 'sys') ORDER BY 1"));
        // Rerunning skips both existing users, giving Skipped: 2.
        contains(s.run(yaml, "--create-users").out, "Failed: 0, Skipped: 2");
    }

    @Test
    public void grantSystemPrivilegesSkipsPresentOnes() throws Exception {
        s.source(PEOPLE + """
                INSERT INTO DBA_SYS_PRIVS VALUES ('SCOTT', 'CREATE SESSION', 'NO'), ('BOB', 'CREATE TABLE', 'YES'),
                  ('SYS', 'DROP ANY TABLE', 'NO');
                """);
        s.dest("INSERT INTO sys.dba_sys_privs VALUES ('CREATE SESSION', 'SCOTT', 'NO')");
        // Three source rows, three outcomes: SCOTT's CREATE SESSION already exists on the
        // destination and is skipped, and SYS's DROP ANY TABLE is never attempted. BOB's grant,
        // with YES in the admin column, is written with ADMIN OPTION and counted as the one
        // failure.
        Standin.Run r = s.run("", "--grant-system-privileges");
        contains(r.error, "GRANT CREATE TABLE TO BOB WITH ADMIN OPTION;");
        lacks(r.error, "TO SCOTT", "DROP ANY TABLE");
        contains(r.out, "Failed: 1, Skipped: 1");
    }

    @Test
    public void migrateObjectsCopiesDdlGrantsSynonymsAndQueues() throws Exception {
        s.source(PEOPLE + EMP + """
                INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'EMP_V', 'VIEW'),
                  ('SYS', 'DATA_DIR', 'DIRECTORY');
                INSERT INTO STANDIN_DDL VALUES ('VIEW', 'APP', 'EMP_V', 'CREATE VIEW "APP"."EMP_V" AS SELECT "ID" FROM "APP"."EMP"'),
                  ('DIRECTORY', 'SYS', 'DATA_DIR', 'CREATE OR REPLACE DIRECTORY "DATA_DIR" AS ''/data'''),
                  ('SYNONYM', 'SCOTT', 'EMP_SYN', 'CREATE OR REPLACE SYNONYM "SCOTT"."EMP_SYN" FOR "APP"."EMP"');
                INSERT INTO DBA_SYNONYMS VALUES ('SCOTT', 'EMP_SYN', 'APP', 'EMP');
                INSERT INTO DBA_TAB_PRIVS (GRANTEE, OWNER, TABLE_NAME, PRIVILEGE) VALUES ('SCOTT', 'APP', 'EMP', 'SELECT'),
                  ('SCOTT', 'SYS', 'DATA_DIR', 'READ');
                INSERT INTO DBA_QUEUE_TABLES (OWNER, QUEUE_TABLE, TYPE) VALUES ('MQ', 'Q_TAB', 'RAW');
                INSERT INTO DBA_QUEUES (OWNER, NAME, QUEUE_TABLE, RETENTION) VALUES ('MQ', 'ORDERS_Q', 'Q_TAB', 3600);
                """);
        s.dest("CREATE USER scott");
        // The four entries pick one table by name, every view of APP, one directory and every
        // queue of MQ; the synonym on APP.EMP comes along without an entry of its own.
        String yaml = """
                objects_to_migrate:
                  - {schema: APP, type: TABLE, name: [EMP]}
                  - {schema: APP, type: VIEW}
                  - {schema: APP, type: DIRECTORY, name: [DATA_DIR]}
                  - {schema: MQ, type: QUEUE}
                """;
        Standin.Run r = s.run(yaml, "--migrate-objects");
        assertEquals(r.out, 0, r.exit);
        // t|1: scott's source SELECT grant on APP.EMP is replayed, and the view EMP_V exists.
        assertEquals(List.of("t|1"), s.query("SELECT has_table_privilege('scott', '\"APP\".\"EMP\"', 'SELECT'),"
                + " (SELECT count(*) FROM pg_views WHERE schemaname = 'APP' AND viewname = 'EMP_V')"));
        contains(r.error, "CREATE OR REPLACE DIRECTORY \"DATA_DIR\"", "GRANT READ ON \"SYS\".\"DATA_DIR\" TO SCOTT;", "CREATE OR REPLACE SYNONYM \"SCOTT\".\"EMP_SYN\"");
        // The queue is stored as mq.orders_q with enqueue and dequeue on, and its one queue table
        // is registered.
        assertEquals(List.of("mq.orders_q|t|t|1"), s.query("SELECT quename, enq_enabled, deq_enabled,"
                + " (SELECT count(*) FROM sys.pg_queue_table) FROM sys.pg_queue"));

        // A second run with the same config must recognise both the queue table and the queue and
        // add nothing, leaving one queue table row.
        r = s.run(yaml, "--migrate-objects");
        contains(r.debug, "Queue table already registered on target", "Queue already exists on target");
        assertEquals(List.of("1"), s.query("SELECT count(*) FROM sys.pg_queue_table"));

        // An entry with only a blacklist names no schema, type or name, so the step throws and
        // Main.run returns 1; the summary is still printed along with the message.
        r = s.run("objects_to_migrate: [{blacklist: [EMP]}]\n", "--migrate-objects");
        assertEquals(1, r.exit);
        contains(r.out, "Migration summary:", "At least one of schema, type or name must be specified for object migration");
    }

    @Test
    public void grantObjectPrivilegesUsesDestinationCaseAndSkipsPresentOnes() throws Exception {
        s.source(PEOPLE + EMP + """
                INSERT INTO DBA_TAB_PRIVS (GRANTEE, OWNER, TABLE_NAME, PRIVILEGE) VALUES ('SCOTT', 'APP', 'EMP', 'SELECT'),
                  ('SCOTT', 'APP', 'EMP', 'INSERT');
                INSERT INTO DBA_TAB_PRIVS VALUES ('BOB', 'APP', 'EMP', 'UPDATE', 'YES');
                """);
        s.dest("CREATE USER scott; CREATE USER bob; CREATE SCHEMA app; CREATE TABLE app.emp (id int)");
        // The destination has lower-case app.emp, so the grants quote app and emp as found there.
        // SCOTT's two privileges merge into one statement as INSERT, SELECT, and BOB's grantable
        // YES row adds WITH GRANT OPTION.
        Standin.Run r = s.run("", "--grant-object-privileges");
        contains(r.ok, "GRANT INSERT, SELECT ON \"app\".\"emp\" TO SCOTT;", "GRANT UPDATE ON \"app\".\"emp\" TO BOB WITH GRANT OPTION;");
        assertEquals(List.of("t|t"), s.query("SELECT has_table_privilege('scott', 'app.emp', 'INSERT'),"
                + " has_table_privilege('bob', 'app.emp', 'UPDATE WITH GRANT OPTION')"));
        // Both grants now exist, so the rerun skips two statements, one per grantee.
        contains(s.run("", "--grant-object-privileges").out, "Failed: 0, Skipped: 2");
    }

    @Test
    public void grantRolesSyncsMembership() throws Exception {
        s.source(PEOPLE + "INSERT INTO DBA_ROLE_PRIVS (GRANTEE, GRANTED_ROLE, ADMIN_OPTION)"
                + " VALUES ('SCOTT', 'APP_READ', 'NO'), ('BOB', 'APP_WRITE', 'YES');\n");
        s.dest("CREATE ROLE app_read; CREATE ROLE app_write; CREATE USER scott; CREATE USER bob");
        s.run("", "--grant-roles");
        // ADMIN_OPTION YES shows as admin_option t; the regex drops memberships in built-in pg_
        // roles so only these two rows remain.
        assertEquals(List.of("app_read|scott|f", "app_write|bob|t"), s.query("SELECT pg_get_userbyid(roleid),"
                + " pg_get_userbyid(member), admin_option FROM pg_auth_members WHERE member::regrole::text !~ '^pg_' ORDER BY 1"));
        contains(s.run("", "--grant-roles").out, "Failed: 0, Skipped: 2");
    }

    @Test
    public void setDefaultRolesListsTheDefaultOnes() throws Exception {
        s.source(PEOPLE + """
                INSERT INTO DBA_ROLE_PRIVS VALUES ('SCOTT', 'APP_READ', 'NO', 'YES'), ('SCOTT', 'APP_WRITE', 'NO', 'NO'),
                  ('BOB', 'APP_READ', 'NO', 'YES'), ('APP', 'APP_READ', 'NO', 'NO');
                """);
        // SCOTT has APP_READ as a default role but not APP_WRITE, so only APP_READ is listed; all
        // of BOB's roles are defaults, giving ALL, and none of APP's are, giving NONE.
        Standin.Run r = s.run("", "--set-default-roles");
        contains(r.error, "ALTER USER SCOTT DEFAULT ROLE APP_READ;", "ALTER USER BOB DEFAULT ROLE ALL;",
                "ALTER USER APP DEFAULT ROLE NONE;");
    }

    @Test
    public void createProfilesCopiesVerifyFunctionsProfilesAndUserProfiles() throws Exception {
        s.source(PEOPLE + """
                INSERT INTO DBA_PROFILES VALUES ('APP_PROF', 'FAILED_LOGIN_ATTEMPTS', '5'),
                  ('APP_PROF', 'PASSWORD_VERIFY_FUNCTION', 'APP_VERIFY'), ('OLD_PROF', 'PASSWORD_LIFE_TIME', '90'),
                  ('DEFAULT', 'FAILED_LOGIN_ATTEMPTS', '10'), ('DEFAULT', 'CPU_PER_CALL', 'UNLIMITED');
                INSERT INTO DBA_SOURCE VALUES ('SYS', 'APP_VERIFY', 'FUNCTION', 1, 'FUNCTION app_verify(p text) RETURNS boolean'),
                  ('SYS', 'APP_VERIFY', 'FUNCTION', 2, 'LANGUAGE sql AS ''SELECT length(p) > 7''');
                UPDATE DBA_USERS SET PROFILE = 'APP_PROF' WHERE USERNAME = 'SCOTT';
                """);
        s.dest("INSERT INTO sys.pg_profile (pfname) VALUES ('old_prof')");
        Standin.Run r = s.run("", "--create-profiles");
        assertEquals(List.of("public"), s.query("SELECT pronamespace::regnamespace FROM pg_proc WHERE proname = 'app_verify'"));
        contains(r.error, "CREATE PROFILE APP_PROF LIMIT FAILED_LOGIN_ATTEMPTS 5 PASSWORD_VERIFY_FUNCTION APP_VERIFY;",
                "ALTER PROFILE DEFAULT LIMIT FAILED_LOGIN_ATTEMPTS 10;", "ALTER USER SCOTT PROFILE APP_PROF;");
        // OLD_PROF matches the existing old_prof ignoring case and is skipped; DEFAULT's UNLIMITED
        // CPU_PER_CALL is not written.
        contains(r.debug, "Skipping already-existing profile: old_prof");
        lacks(r.error, "OLD_PROF LIMIT", "CPU_PER_CALL");
    }

    @Test
    public void migrateDataCopiesRowsTableByTable() throws Exception {
        s.source(EMP + "CREATE TABLE APP.BIN (B VARBINARY(4), L BLOB, T TIME, U UUID);"
                + " INSERT INTO APP.BIN VALUES (X'CAFE', X'BEEF', TIME '10:15:00', '123e4567-e89b-12d3-a456-426614174000');\n");
        s.dest("CREATE SCHEMA \"APP\"; CREATE TABLE \"APP\".\"EMP\" (\"ID\" numeric, \"NAME\" text);"
                + " CREATE TABLE \"APP\".\"BIN\" (\"B\" bytea, \"L\" bytea, \"T\" time, \"U\" uuid)");
        // The YAML values carry their own double quotes, which the step uses as written. NOPE does
        // not exist, so its entry goes to r.error and the run goes on to EMP and BIN.
        Standin.Run r = s.run("""
                data_migration_tables:
                  - {schema: '"APP"', table: '"NOPE"'}
                  - {schema: '"APP"', table: '"EMP"'}
                  - {schema: '"APP"', table: '"BIN"'}
                """, "--migrate-data");
        // The single quote in O'Brien and the null NAME survive the copy.
        assertEquals(List.of("1|O'Brien", "2|null"), s.query("SELECT * FROM \"APP\".\"EMP\" ORDER BY 1"));
        // VARBINARY and BLOB both land in bytea with the same bytes, and the TIME and UUID values
        // arrive unchanged.
        assertEquals(List.of("cafe|beef|10:15:00|123e4567-e89b-12d3-a456-426614174000"),
                s.query("SELECT encode(\"B\", 'hex'), encode(\"L\", 'hex'), \"T\", \"U\" FROM \"APP\".\"BIN\""));
        contains(r.error, "MIGRATE DATA \"APP\".\"NOPE\"");
        // The total counts EMP's two rows.
        contains(r.ok, "total rows: 2");
    }

    @Test
    public void renameSchemasRenamesAndRepointsSynonyms() throws Exception {
        s.dest("CREATE SCHEMA app_old; CREATE TABLE app_old.t (id int);"
                + " INSERT INTO sys.pg_synonym VALUES ('s1', 'public'::regnamespace, 10, 'APP_OLD', 'T')");
        // The rule is written in upper case, yet the destination schema app_old becomes app_new.
        // The synonym s1 in public that points at APP_OLD.T is recreated to point at app_new.T.
        Standin.Run r = s.run("schema_rename_rules: [{source_schema: APP_OLD, dest_schema: APP_NEW}]\n", "--rename-schemas");
        assertEquals(List.of("app_new.t"), s.query("SELECT schemaname || '.' || tablename FROM pg_tables WHERE schemaname LIKE 'app%'"));
        contains(r.error, "CREATE OR REPLACE SYNONYM \"public\".\"s1\" FOR \"app_new\".\"T\"");
    }

    @Test
    public void grantSchemaUsageToPublic() throws Exception {
        s.dest("CREATE SCHEMA s1");
        s.run("", "--grant-schema-usage");
        // s1 gains =U/postgres, USAGE for PUBLIC, next to its owner's rights; the sys schema keeps
        // a null ACL, so it gets no grant.
        assertEquals(List.of("{postgres=UC/postgres,=U/postgres}|null"), s.query("SELECT nspacl,"
                + " (SELECT nspacl FROM pg_namespace WHERE nspname = 'sys') FROM pg_namespace WHERE nspname = 's1'"));
    }

    @Test
    public void changeDbOwnerNeedsTheNewOwner() throws Exception {
        s.dest("CREATE ROLE app_owner LOGIN");
        // With both keys set the database polardb ends up owned by app_owner; with neither key the
        // step throws and the run exits with 1.
        s.run("db_new_owner: app_owner\ndb_new_owner_pwd: owner-pw\n", "--change-db-owner");
        assertEquals(List.of("app_owner"), s.query("SELECT pg_get_userbyid(datdba) FROM pg_database WHERE datname = 'polardb'"));
        Standin.Run r = s.run("", "--change-db-owner");
        assertEquals(1, r.exit);
        contains(r.out, "Please specify db_new_owner and db_new_owner_pwd in config file");
    }

    @Test
    public void changeObjectOwnerGivesObjectsToTheSchemaUser() throws Exception {
        s.dest("CREATE SCHEMA \"APP\"; CREATE TABLE \"APP\".\"EMP\" (id int); CREATE USER app;"
                + " CREATE SCHEMA \"APP_NEW\"; CREATE TABLE \"APP_NEW\".t (id int)");
        // With the rule mapping APP to app_new, the query expects tables in APP owned by APP and
        // tables in APP_NEW owned by app.
        s.run("schema_rename_rules: [{source_schema: APP, dest_schema: app_new}]\n", "--change-object-owner");
        assertEquals(List.of("APP.EMP=APP", "APP_NEW.t=app"), s.query("SELECT schemaname || '.' || tablename || '=' || tableowner"
                + " FROM pg_tables WHERE schemaname IN ('APP', 'APP_NEW') ORDER BY 1"));
    }

    @Test
    public void disableMigrateUserStopsItsLogin() throws Exception {
        s.dest("CREATE USER mig SUPERUSER");
        // After the step, mig, the user named by dest_username, can no longer log in.
        s.run("dest_username: mig\n", "--disable-migrate-user");
        assertEquals(List.of("f"), s.query("SELECT rolcanlogin FROM pg_roles WHERE rolname = 'mig'"));
    }

    @Test
    public void migrateContextsAppliesSchemaRenames() throws Exception {
        s.source(PEOPLE + "INSERT INTO DBA_CONTEXT VALUES ('APP_CTX', 'APP', 'CTX_PKG', 'ACCESSED GLOBALLY'),"
                + " ('OTHER_CTX', 'APP', 'P2', 'ACCESSED LOCALLY');\n");
        // Only contexts named in the CONTEXT entry are migrated, matched ignoring case (app_ctx
        // selects APP_CTX), and the USING schema follows the rule from APP to app_new; OTHER_CTX
        // is not named and is left out.
        Standin.Run r = s.run("objects_to_migrate: [{type: CONTEXT, name: [app_ctx]}]\n"
                + "schema_rename_rules: [{source_schema: APP, dest_schema: APP_NEW}]\n", "--migrate-contexts");
        contains(r.error, "CREATE OR REPLACE CONTEXT \"APP_CTX\" USING \"app_new\".\"CTX_PKG\" ACCESSED GLOBALLY");
        lacks(r.error, "OTHER_CTX");
    }

    @Test
    public void migrateMviewIndexesBuildsIndexDdl() throws Exception {
        s.source(PEOPLE + """
                INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'EMP_MV', 'MATERIALIZED VIEW');
                INSERT INTO DBA_INDEXES (OWNER, INDEX_NAME, TABLE_OWNER, TABLE_NAME, UNIQUENESS, INDEX_TYPE) VALUES
                  ('APP', 'EMP_MV_PK', 'APP', 'EMP_MV', 'UNIQUE', 'NORMAL'),
                  ('APP', 'EMP_MV_FX', 'APP', 'EMP_MV', 'NONUNIQUE', 'FUNCTION-BASED NORMAL'),
                  ('APP', 'EMP_MV_UX', 'APP', 'EMP_MV', 'UNIQUE', 'NORMAL'),
                  ('APP', 'SYS_C0042', 'APP', 'EMP_MV', 'UNIQUE', 'NORMAL'),
                  ('APP', 'I_SNAP$_EMP_MV', 'APP', 'EMP_MV', 'UNIQUE', 'NORMAL');
                INSERT INTO DBA_CONSTRAINTS VALUES ('APP', 'EMP_MV_PK', 'P', 'EMP_MV', 'EMP_MV_PK', 'USER NAME'),
                  ('APP', 'SYS_C0042', 'U', 'EMP_MV', 'SYS_C0042', 'GENERATED NAME');
                INSERT INTO DBA_IND_COLUMNS VALUES ('APP', 'EMP_MV_PK', 'ID', 1), ('APP', 'EMP_MV_FX', 'SYS_NC00003$', 1),
                  ('APP', 'EMP_MV_FX', 'ID', 2),
                  ('APP', 'EMP_MV_UX', 'NAME', 1), ('APP', 'EMP_MV_UX', 'ID', 2);
                INSERT INTO DBA_IND_EXPRESSIONS VALUES ('APP', 'EMP_MV_FX', '"FIRST"||"LAST"', 1);
                """);
        // EMP_MV_FX's first column is a hidden SYS_NC column, which is replaced by its expression
        // from DBA_IND_EXPRESSIONS in parentheses; columns follow their position, so EMP_MV_UX
        // lists NAME before ID.
        Standin.Run r = s.run("", "--migrate-mview-indexes");
        // PostgreSQL rejects the schema-qualified index names that PolarDB accepts.
        contains(r.error, "CREATE UNIQUE INDEX \"app\".\"EMP_MV_PK\" ON \"app\".\"EMP_MV\"(ID)",
                "CREATE INDEX \"app\".\"EMP_MV_FX\" ON \"app\".\"EMP_MV\"((\"FIRST\"||\"LAST\"), ID)",
                "CREATE UNIQUE INDEX \"app\".\"EMP_MV_UX\" ON \"app\".\"EMP_MV\"(NAME, ID)");
        // Neither SYS_C0042, the index of a constraint with a generated name, nor I_SNAP$_EMP_MV
        // gets a statement.
        lacks(r.error, "SYS_C0042", "I_SNAP$");
    }

    @Test
    public void removeIndexSuffixRenamesMigrationSuffixes() throws Exception {
        s.source("INSERT INTO DBA_INDEXES (OWNER, INDEX_NAME, TABLE_OWNER, TABLE_NAME) VALUES ('APP', 'EMP_NAME', 'APP', 'EMP');\n");
        s.dest("CREATE SCHEMA \"APP\"; CREATE TABLE \"APP\".\"EMP\" (id int, name text);"
                + " CREATE INDEX \"EMP_NAME_INDEX\" ON \"APP\".\"EMP\" (name)");
        // The source index EMP_NAME shows that EMP_NAME_INDEX carries an added suffix, so it is
        // renamed back to EMP_NAME.
        s.run("", "--remove-index-suffix");
        assertEquals(List.of("EMP_NAME"), s.query("SELECT indexname FROM pg_indexes WHERE schemaname = 'APP'"));
    }
}
