/*
 * Reads a YAML file into public static fields that the rest of the program reads, and formats
 * values for printing. load parses the file into a map and copies scalar keys through str. It
 * rebuilds each list from scratch through maps and strings, so a second load never mixes its
 * entries with the first. maskedJdbcUrl, maskedSecret and orNotSet turn URLs and secrets into text
 * that hides passwords and shows "(not set)" for null or empty values. Call load before reading
 * any field; until then the fields hold their initializers.
 */
package com.aliyun.polardb.migration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings read from the YAML config file given with --config=PATH. A list the file leaves out is
 * empty, never null; LOG_DIR and STATEMENT_TIMEOUT have defaults.
 */
public final class GlobalConfig {

    public static String SOURCE_URL;
    public static String SOURCE_USERNAME;
    public static String SOURCE_PASSWORD;
    public static String DEST_URL;
    public static String DEST_USERNAME;
    public static String DEST_PASSWORD;
    public static String DB_NEW_OWNER;
    public static String DB_NEW_OWNER_PWD;
    public static String LOG_DIR = ".";
    /** Milliseconds; 0 turns the timeout off. */
    public static int STATEMENT_TIMEOUT = 0;
    public static List<DatabaseObject> OBJECTS = new ArrayList<>();
    public static List<SchemaRenameRule> SCHEMA_RENAME_RULES = new ArrayList<>();
    public static List<DataMigrationTable> DATA_MIGRATION_TABLES = new ArrayList<>();
    public static List<String> ORACLE_EXTRA_SYSTEM_USERS = new ArrayList<>();
    public static List<String> ORACLE_EXTRA_SYSTEM_ROLES = new ArrayList<>();

    /** One entry of objects_to_migrate. */
    public static class DatabaseObject {
        public String schema;
        public String type;
        public List<String> name = new ArrayList<>();
        public List<String> blacklist = new ArrayList<>();
    }

    /** One entry of schema_rename_rules. */
    public static class SchemaRenameRule {
        public String sourceSchema;
        public String destSchema;
    }

    /** One entry of data_migration_tables. */
    public static class DataMigrationTable {
        public String schema;
        public String table;
    }

    private GlobalConfig() {
    }

    public static void load(String path) throws Exception {
        Map<String, Object> m;
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            // SnakeYAML returns null for an empty file, which the check below turns into an empty
            // map so every key reads as absent; a document whose top level is not a mapping fails
            // this assignment with ClassCastException.
            m = new Yaml().load(in);
        }
        if (m == null) {
            m = Collections.emptyMap();
        }
        SOURCE_URL = str(m, "source_url");
        SOURCE_USERNAME = str(m, "source_username");
        SOURCE_PASSWORD = str(m, "source_password");
        DEST_URL = str(m, "dest_url");
        DEST_USERNAME = str(m, "dest_username");
        DEST_PASSWORD = str(m, "dest_password");
        DB_NEW_OWNER = str(m, "db_new_owner");
        DB_NEW_OWNER_PWD = str(m, "db_new_owner_pwd");
        // These two keys are assigned only when present, so a later load without them keeps the
        // earlier value, while the strings above become null when their key is missing.
        if (m.get("log_dir") != null) {
            LOG_DIR = str(m, "log_dir");
        }
        if (m.get("statement_timeout") != null) {
            // str turns a YAML integer such as 30000 into "30000" for parseInt; a value like 30s
            // throws NumberFormatException out of load, which Main reports as an unreadable config
            // with exit code 2.
            STATEMENT_TIMEOUT = Integer.parseInt(str(m, "statement_timeout"));
        }
        OBJECTS = new ArrayList<>();
        // Each element must be a mapping, and name and blacklist inside it must be YAML lists:
        // name: EMP fails with ClassCastException where name: [EMP] works.
        for (Map<String, Object> e : maps(m, "objects_to_migrate")) {
            DatabaseObject o = new DatabaseObject();
            o.schema = str(e, "schema");
            o.type = str(e, "type");
            o.name = strings(e, "name");
            o.blacklist = strings(e, "blacklist");
            OBJECTS.add(o);
        }
        SCHEMA_RENAME_RULES = new ArrayList<>();
        for (Map<String, Object> e : maps(m, "schema_rename_rules")) {
            SchemaRenameRule r = new SchemaRenameRule();
            r.sourceSchema = str(e, "source_schema");
            r.destSchema = str(e, "dest_schema");
            SCHEMA_RENAME_RULES.add(r);
        }
        DATA_MIGRATION_TABLES = new ArrayList<>();
        for (Map<String, Object> e : maps(m, "data_migration_tables")) {
            DataMigrationTable t = new DataMigrationTable();
            t.schema = str(e, "schema");
            t.table = str(e, "table");
            DATA_MIGRATION_TABLES.add(t);
        }
        ORACLE_EXTRA_SYSTEM_USERS = strings(m, "oracle_extra_system_users");
        ORACLE_EXTRA_SYSTEM_ROLES = strings(m, "oracle_extra_system_roles");
    }

    /**
     * Any scalar becomes its String.valueOf text, so true or 5 arrive as "true" and "5"; only an
     * absent or null key yields null.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Returns a new mutable list on every call; a scalar where a list is expected throws
     * ClassCastException, and a null element is added as the text "null".
     */
    private static List<String> strings(Map<String, Object> m, String key) {
        List<String> out = new ArrayList<>();
        Object v = m.get(key);
        if (v != null) {
            for (Object o : (List<?>) v) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /**
     * The cast is unchecked, so an element that is not a mapping only fails later, when the loop
     * in load reads it as a Map.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v;
    }

    /** The URL with any password written inside it (user/pass@, user:pass@, password=...) masked. */
    public static String maskedJdbcUrl(String url) {
        if (url == null || url.isEmpty()) {
            return orNotSet(url);
        }
        return url.replaceAll("(?i)(password=)[^&;]*", "$1******")
                .replaceAll("(jdbc:oracle:[a-z0-9]+:)([^/@:]+)/[^@]*@", "$1$2/******@")
                .replaceAll("(//[^/:@]+):[^@/]*@", "$1:******@");
    }

    /**
     * Shows only whether a secret was set, never any of its characters.
     */
    public static String maskedSecret(String secret) {
        return secret == null || secret.isEmpty() ? "(not set)" : "******";
    }

    public static String orNotSet(String value) {
        return value == null || value.isEmpty() ? "(not set)" : value;
    }
}
