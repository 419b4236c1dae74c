package com.aliyun.polardb.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that need no database, through SchemaMigration's package-level methods. */
public class SchemaMigrationRulesTest {

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private final Map<String, String> schemas = map("APP", "App");
    private final Map<String, String> objects = map("APP\u0001EMP", "Emp");
    private final Map<String, String> roles = map("SCOTT", "scott", "R1", "R1");

    @Test
    public void objectRevokeUsesDestinationCaseAndTypeKeyword() {
        assertEquals("REVOKE SELECT ON \"App\".\"Emp\" FROM \"scott\";",
                SchemaMigration.buildObjectRevokeDdl("SELECT", "TABLE", "app", "emp", "SCOTT", schemas, objects, roles));
        assertEquals("REVOKE EXECUTE ON FUNCTION \"App\".\"F1\" FROM PUBLIC;",
                SchemaMigration.buildObjectRevokeDdl("EXECUTE", "function", "APP", "F1", "public", schemas, objects, roles));
        assertNull("schema not on target", SchemaMigration.buildObjectRevokeDdl("SELECT", "TABLE", "HR", "EMP", "SCOTT", schemas, objects, roles));
        assertNull("grantee not on target", SchemaMigration.buildObjectRevokeDdl("SELECT", "TABLE", "APP", "EMP", "BOB", schemas, objects, roles));
    }

    @Test
    public void grantTargetIsRewrittenToDestinationCaseOnly() {
        assertEquals("GRANT SELECT ON \"App\".\"Emp\" TO SCOTT;",
                SchemaMigration.rewriteObjectGrantToRealCase("GRANT SELECT ON \"APP\".\"EMP\" TO SCOTT;", schemas, objects));
        assertEquals("revoke EXECUTE ON TYPE \"App\".\"T1\" FROM X",
                SchemaMigration.rewriteObjectGrantToRealCase("revoke EXECUTE ON TYPE \"APP\".\"T1\" FROM X", schemas, objects));
        String unknown = "GRANT SELECT ON \"HR\".\"EMP\" TO SCOTT;";
        assertEquals(unknown, SchemaMigration.rewriteObjectGrantToRealCase(unknown, schemas, objects));
        String notGrant = "ALTER TABLE \"APP\".\"EMP\" OWNER TO X";
        assertEquals(notGrant, SchemaMigration.rewriteObjectGrantToRealCase(notGrant, schemas, objects));
    }

    @Test
    public void roleRevokeResolvesBothPrincipals() {
        assertEquals("REVOKE \"r1\" FROM \"Bob\";", SchemaMigration.buildRoleRevokeDdl("r1", "Bob", null));
        assertEquals("REVOKE \"R1\" FROM \"scott\";", SchemaMigration.buildRoleRevokeDdl("r1", "Scott", roles));
        assertNull(SchemaMigration.buildRoleRevokeDdl("R2", "SCOTT", roles));
        assertNull(SchemaMigration.buildRoleRevokeDdl("R1", "BOB", roles));
    }

    @Test
    public void queueDdlParsersTellTableFromQueue() {
        String table = "CALL dbms_aqadm.create_queue_table(queue_table => 'app.q_tab', "
                + "queue_payload_type => 'APP.MSG_T', multiple_consumers => false);";
        String queue = "CALL dbms_aqadm.create_queue(queue_name => 'app.q1', queue_table => 'app.q_tab', queue_type => 0);";
        assertTrue(SchemaMigration.isCreateQueueTableDdl(table));
        assertFalse(SchemaMigration.isCreateQueueTableDdl(queue));
        assertEquals("app.q_tab", SchemaMigration.parseQueueTableName(table));
        assertEquals("APP.MSG_T", SchemaMigration.parseQueuePayloadType(table));
        assertNull(SchemaMigration.parseQueuePayloadType(queue));
        assertTrue(SchemaMigration.isBenignQueueAlreadyExists(queue, "ERROR: queue \"app.q1\" already exists"));
        assertFalse(SchemaMigration.isBenignQueueAlreadyExists(table, "ERROR: relation \"q_tab\" already exists"));
        assertFalse(SchemaMigration.isBenignQueueAlreadyExists(queue, "ERROR: permission denied"));
    }

    @Test
    public void queueFilterCombinesSchemaNamesAndBlacklist() {
        GlobalConfig.DatabaseObject obj = new GlobalConfig.DatabaseObject();
        assertEquals("1 = 1", SchemaMigration.buildQueueFilter(obj));
        obj.schema = "APP";
        obj.name = Arrays.asList("Q1", "O'Q");
        obj.blacklist = Collections.singletonList("Q2");
        assertEquals("q.OWNER = 'APP' AND q.NAME IN ('Q1', 'O''Q') AND q.NAME NOT IN ('Q2')",
                SchemaMigration.buildQueueFilter(obj));
    }

    @Test
    public void changeDbOwnerQueriesQuoteTheOwnerAndPassword() {
        List<String> sqls = SchemaMigration.buildChangeDbOwnerSqls("new'owner", "p'w");
        assertEquals(3, sqls.size());
        assertTrue(sqls.get(0), sqls.get(0).contains("quote_ident('new''owner') || ' PASSWORD ' || quote_literal('p''w')"));
        assertTrue(sqls.get(0), sqls.get(0).contains("WHERE rolname = 'new''owner'"));
        assertTrue(sqls.get(1), sqls.get(1).startsWith("SELECT 'ALTER DATABASE '"));
        assertTrue(sqls.get(2), sqls.get(2).contains("FROM pg_event_trigger"));
    }

    @Test
    public void onlyMissingObjectsArePendingRegrants() {
        assertTrue(SchemaMigration.isPendingRegrantCandidate("ERROR: relation \"APP.GONE\" does not exist"));
        assertFalse(SchemaMigration.isPendingRegrantCandidate("ERROR: schema \"HR\" does not exist"));
        assertFalse(SchemaMigration.isPendingRegrantCandidate("ERROR: permission denied for table emp"));
        assertFalse(SchemaMigration.isPendingRegrantCandidate(null));
    }
}
