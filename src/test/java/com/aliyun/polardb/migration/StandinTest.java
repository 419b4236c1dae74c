package com.aliyun.polardb.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

/** Shared by the tests that run the program against the stand-ins: a fresh Standin per test. */
public abstract class StandinTest {

    /**
     * Only SYS and DBA are marked ORACLE_MAINTAINED 'Y'; the other users and roles leave that
     * column to the dictionary table's default.
     */
    static final String PEOPLE = """
            INSERT INTO DBA_USERS (USERNAME) VALUES ('APP'), ('SCOTT'), ('BOB');
            INSERT INTO DBA_USERS (USERNAME, ORACLE_MAINTAINED) VALUES ('SYS', 'Y');
            INSERT INTO DBA_ROLES (ROLE) VALUES ('APP_READ'), ('APP_WRITE');
            INSERT INTO DBA_ROLES (ROLE, ORACLE_MAINTAINED) VALUES ('DBA', 'Y');
            """;
    /** APP.EMP with two rows on the source, in DBA_OBJECTS and with its DDL. */
    static final String EMP = """
            CREATE SCHEMA APP;
            CREATE TABLE APP.EMP (ID NUMBER PRIMARY KEY, NAME VARCHAR(30));
            INSERT INTO APP.EMP VALUES (1, 'O''Brien'), (2, NULL);
            INSERT INTO DBA_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES ('APP', 'EMP', 'TABLE');
            INSERT INTO STANDIN_DDL VALUES ('TABLE', 'APP', 'EMP',
              'CREATE TABLE "APP"."EMP" ("ID" NUMERIC PRIMARY KEY, "NAME" VARCHAR(30)) TABLESPACE "USERS"');
            """;

    @Rule
    public TestName name = new TestName();
    /**
     * The directory is named after the method alone, so same-named tests in two subclasses share
     * target/it/<name>, each wiping it first.
     */
    Standin s;

    @Before
    public void setUp() throws Exception {
        s = new Standin(name.getMethodName());
    }

    static void contains(String text, String... parts) {
        for (String part : parts) {
            assertTrue("missing [" + part + "] in:\n" + text, text.contains(part));
        }
    }

    static void lacks(String text, String... parts) {
        for (String part : parts) {
            assertFalse("unexpected [" + part + "] in:\n" + text, text.contains(part));
        }
    }
}
