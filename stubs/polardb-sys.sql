-- Stand-in for PolarDB (Oracle-compatible): what the tool reads from PolarDB and plain PostgreSQL
-- lacks, added to a PostgreSQL database in the schema sys, which the tool treats as internal.
-- Not emulated (the database rejects such DDL): system privileges, profiles, synonyms,
-- contexts, DEFAULT ROLE, polar_superuser, the polar_builtin_role extension.
CREATE SCHEMA IF NOT EXISTS sys;
CREATE SCHEMA IF NOT EXISTS dbms_aqadm;

-- pg_namespace with nsppkgns: 0 for a schema, the schema's own oid for a package namespace.
CREATE OR REPLACE VIEW sys.pg_namespace AS
SELECT n.*, (CASE WHEN n.nspname = 'dbms_aqadm' THEN n.oid ELSE 0 END)::oid AS nsppkgns
FROM pg_catalog.pg_namespace n;

-- Object grants to others than the owner, from the real ACLs.
CREATE OR REPLACE VIEW sys.dba_tab_privs AS
SELECT a.privilege_type::text AS privilege, n.nspname::text AS schema, c.relname::text AS table_name,
       CASE WHEN a.grantee = 0 THEN 'PUBLIC' ELSE pg_get_userbyid(a.grantee)::text END AS grantee,
       CASE WHEN a.is_grantable THEN 'YES' ELSE 'NO' END AS grantable,
       CASE c.relkind WHEN 'S' THEN 'SEQUENCE' WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'MATERIALIZED VIEW'
                      ELSE 'TABLE' END AS type
FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace,
     LATERAL aclexplode(c.relacl) a
WHERE a.grantee <> c.relowner
UNION ALL
SELECT a.privilege_type::text, n.nspname::text, p.proname::text,
       CASE WHEN a.grantee = 0 THEN 'PUBLIC' ELSE pg_get_userbyid(a.grantee)::text END,
       CASE WHEN a.is_grantable THEN 'YES' ELSE 'NO' END,
       CASE WHEN p.prokind = 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END
FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace,
     LATERAL aclexplode(p.proacl) a
WHERE a.grantee <> p.proowner;

CREATE OR REPLACE VIEW sys.dba_role_privs AS
SELECT r.rolname::text AS granted_role, m.rolname::text AS grantee,
       CASE WHEN am.admin_option THEN 'YES' ELSE 'NO' END AS admin_option,
       CASE WHEN m.rolinherit THEN 'YES' ELSE 'NO' END AS default_role
FROM pg_catalog.pg_auth_members am
JOIN pg_catalog.pg_roles r ON r.oid = am.roleid
JOIN pg_catalog.pg_roles m ON m.oid = am.member;

-- Catalogs PostgreSQL has none of: plain tables, filled only by a try's own SQL.
CREATE TABLE IF NOT EXISTS sys.dba_sys_privs (privilege text, grantee text, admin_option text DEFAULT 'NO');
CREATE TABLE IF NOT EXISTS sys.dba_users (username text, profile text);
CREATE TABLE IF NOT EXISTS sys.pg_profile (
    pfname name PRIMARY KEY, pffailedloginattempts bigint DEFAULT -1, pfpasswordlifetime bigint DEFAULT -1,
    pfpasswordreusetime bigint DEFAULT -1, pfpasswordreusemax bigint DEFAULT -1,
    pfpasswordlocktime bigint DEFAULT -1, pfpasswordgracetime bigint DEFAULT -1,
    pfpasswordverifyfunction oid DEFAULT 0);
INSERT INTO sys.pg_profile (pfname) VALUES ('default') ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS sys.pg_pkg (pkgname name, pkgnamespace oid, pkgowner oid);
CREATE TABLE IF NOT EXISTS sys.pg_synonym (synname name, synnamespace oid, owner oid, objnamespace text, objname text);
CREATE TABLE IF NOT EXISTS sys.pg_context (ctxname text, ctxschema text, ctxpackage text, ctxtype text);
CREATE TABLE IF NOT EXISTS sys.pg_queue_table (qtoid bigint PRIMARY KEY, qtobjecttype bigint);
CREATE TABLE IF NOT EXISTS sys.pg_queue (quename text PRIMARY KEY, quetable bigint,
    enq_enabled boolean DEFAULT false, deq_enabled boolean DEFAULT false);

-- dbms_aqadm: creates and registers queue tables and queues.
CREATE OR REPLACE PROCEDURE dbms_aqadm.create_queue_table(queue_table text, queue_payload_type text,
        multiple_consumers boolean DEFAULT false, comment text DEFAULT NULL)
LANGUAGE plpgsql AS $$
DECLARE
    payload regtype := CASE WHEN upper(queue_payload_type) = 'RAW' THEN 'bytea'::regtype
                            ELSE queue_payload_type::regtype END;
BEGIN
    EXECUTE format('CREATE TABLE %s (msgid bigserial PRIMARY KEY, enq_time timestamp DEFAULT now(), user_data %s)',
                   queue_table, payload);
    INSERT INTO sys.pg_queue_table VALUES (queue_table::regclass::oid::bigint, payload::oid::bigint);
END $$;

CREATE OR REPLACE PROCEDURE dbms_aqadm.create_queue(queue_name text, queue_table text, queue_type int DEFAULT 0,
        max_retries int DEFAULT 0, retry_delay int DEFAULT 0, retention_time int DEFAULT 0, comment text DEFAULT NULL)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM sys.pg_queue WHERE quename = queue_name) THEN
        RAISE EXCEPTION 'queue "%" already exists', queue_name;
    END IF;
    INSERT INTO sys.pg_queue (quename, quetable) VALUES (queue_name, queue_table::regclass::oid::bigint);
END $$;

CREATE OR REPLACE PROCEDURE dbms_aqadm.start_queue(queue_name text, enqueue boolean DEFAULT true,
        dequeue boolean DEFAULT true)
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE sys.pg_queue SET enq_enabled = enqueue, deq_enabled = dequeue WHERE quename = queue_name;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'queue "%" does not exist', queue_name;
    END IF;
END $$;

-- PolarDB's Oracle mode (polar_comp_redwood_strings) treats NULL in || on text as an empty string,
-- as Oracle does; this ||, found in sys before pg_catalog, does the same. It calls textcat, as ||
-- would call itself.
CREATE OR REPLACE FUNCTION sys.redwood_textcat(text, text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$ SELECT pg_catalog.textcat(coalesce($1, ''), coalesce($2, '')) $$;
DO $$ BEGIN
    CREATE OPERATOR sys.|| (LEFTARG = text, RIGHTARG = text, FUNCTION = sys.redwood_textcat);
EXCEPTION WHEN duplicate_function THEN NULL;
END $$;

-- PolarDB always searches sys first.
DO $$ BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = sys, pg_catalog, "$user", public', current_database());
END $$;
