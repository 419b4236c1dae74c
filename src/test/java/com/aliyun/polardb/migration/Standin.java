/*
 * Gives each end-to-end test a clean working directory under target/it and an emptied PostgreSQL
 * cluster, then runs Main in a child JVM with a generated YAML config and gathers its exit code,
 * combined output and log files into a Run. The constructor resets only PORT, so a test that uses
 * a PolarDB source must call reset(SOURCE_PORT) itself. STARTED is shared by every instance in the
 * JVM, while runs belongs to one instance and numbers that instance's configs, outputs and log
 * directories. The Oracle side needs no server: its H2 database files live in dir and vanish when
 * the constructor deletes the tree.
 */
package com.aliyun.polardb.migration;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a fresh PolarDB stand-in (PostgreSQL) and Oracle stand-in (H2) per test, and runs of
 * the program's start class in its own JVM with a config file, as a user runs it.
 */
final class Standin {

    /**
     * PORT also appears in the dest_url that runWith writes, so the program under test always
     * talks to this cluster.
     */
    static final int PORT = 55433;
    static final int SOURCE_PORT = 55434;
    /**
     * Holds the ports whose cluster was started in this JVM, so a later reset on the same port
     * only empties it; the synchronized reset guards it.
     */
    private static final List<Integer> STARTED = new ArrayList<>();

    final Path dir;
    /**
     * Each run gets the next number, starting at 1: config1.yml, out1.txt and run1/ for the first
     * run, so several runs in one test never overwrite each other.
     */
    private int runs;

    /** The output, exit code and log files of one program run. */
    static final class Run {
        int exit;
        String out;
        String ok;
        String error;
        String debug;
        Path logs;
    }

    Standin(String name) throws Exception {
        dir = Paths.get("target/it", name).toAbsolutePath();
        deleteTree(dir);
        Files.createDirectories(dir);
        reset(PORT);
    }

    /** Starts (once per test JVM, from an empty cluster) and empties the PostgreSQL stand-in on port. */
    static synchronized void reset(int port) throws Exception {
        if (!STARTED.contains(port)) {
            // The script paths are relative to the working directory, so the tests must run from
            // the project root.
            Process p = new ProcessBuilder("bash", "stubs/pg-standin.sh", String.valueOf(port), "fresh")
                    .inheritIO().start();
            // If waitFor times out it returns false, and && then skips exitValue(), which would
            // throw on a process that is still running.
            assertTrue("PostgreSQL stand-in did not start", p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0);
            STARTED.add(port);
        }
        try (Connection c = pg(port, "postgres"); Statement st = c.createStatement()) {
            // FORCE ends any sessions still open on a database, so a child JVM left over from an
            // earlier test cannot block the drop.
            for (String db : list(st, "SELECT datname FROM pg_database WHERE datname NOT IN ('postgres', 'template0', 'template1')")) {
                st.execute("DROP DATABASE \"" + db + "\" WITH (FORCE)");
            }
            // The built-in pg_ roles and the postgres superuser these helpers log in as are kept;
            // every other role goes.
            for (String role : list(st, "SELECT rolname FROM pg_roles WHERE rolname !~ '^pg_' AND rolname <> 'postgres'")) {
                st.execute("DROP ROLE \"" + role + "\"");
            }
            st.execute("CREATE DATABASE polardb");
        }
        try (Connection c = pg(port, "polardb"); Statement st = c.createStatement()) {
            // The whole file goes to PostgreSQL as one execute call, so it may hold many
            // statements.
            st.execute(new String(Files.readAllBytes(Paths.get("stubs/polardb-sys.sql")), StandardCharsets.UTF_8));
        }
    }

    static Connection pg(int port, String db) throws Exception {
        // Always logs in as postgres with an empty password, so the cluster the script starts must
        // accept that login.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/" + db, "postgres", "");
    }

    /** Runs SQL on the destination (or, with SOURCE_PORT, a PolarDB source) database. */
    static void dest(int port, String sql) throws Exception {
        try (Connection c = pg(port, "polardb"); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    void dest(String sql) throws Exception {
        dest(PORT, sql);
    }

    static List<String> query(int port, String sql) throws Exception {
        try (Connection c = pg(port, "polardb"); Statement st = c.createStatement()) {
            return list(st, sql);
        }
    }

    /** One string per row: the row's columns joined with '|'. */
    List<String> query(String sql) throws Exception {
        return query(PORT, sql);
    }

    private static List<String> list(Statement st, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // A SQL NULL is appended as the text "null": a row (1, NULL) becomes "1|null".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    String sourceUrl() {
        return "jdbc:oracle:thin:@" + dir.resolve("oracle");
    }

    /** Runs SQL statements (separated by ";" at a line end) on the Oracle stand-in. */
    void source(String sql) throws Exception {
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "sa");
        try (Connection c = new oracle.jdbc.OracleDriver().connect(sourceUrl(), p); Statement st = c.createStatement()) {
            // A statement ends only at a ';' followed by a line end, so a ';' inside a line, such
            // as in a string literal, stays in its statement; the empty piece after the last ';'
            // is skipped.
            for (String s : sql.split(";\\s*\n")) {
                if (!s.trim().isEmpty()) {
                    st.execute(s);
                }
            }
        }
    }

    /** Runs the start class with a config of the stand-ins plus the extra YAML lines (a repeated key wins). */
    Run run(String yaml, String... steps) throws Exception {
        return runWith("source_url: " + sourceUrl() + "\n", yaml, steps);
    }

    Run runWith(String sourceYaml, String yaml, String... steps) throws Exception {
        Path logDir = dir.resolve("run" + (++runs));
        Path config = dir.resolve("config" + runs + ".yml");
        // The connection lines come first and the test's YAML last, which is what lets a test
        // override any of them; dest_url uses the polardb-standin scheme handled by PolarDriver.
        String text = sourceYaml + "source_username: sa\nsource_password: sa\n"
                + "dest_url: jdbc:polardb-standin://localhost:" + PORT + "/polardb\n"
                + "dest_username: postgres\ndest_password: dest-secret\nlog_dir: " + logDir + "\n" + yaml;
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                Main.class.getName(), "--config=" + config));
        cmd.addAll(Arrays.asList(steps));
        // Standard error is merged into the output file, so out keeps the program's stdout and
        // stderr in the order they were written.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out" + runs + ".txt").toFile())
                .start();
        // The assertion fails the test on a timeout before exitValue() is called, which would
        // otherwise throw.
        assertTrue("program did not finish", p.waitFor(180, TimeUnit.SECONDS));
        Run r = new Run();
        r.exit = p.exitValue();
        r.out = read(dir.resolve("out" + runs + ".txt"));
        r.logs = logDir.resolve("logs");
        r.ok = logFile(r.logs, "ok_sql_");
        r.error = logFile(r.logs, "error_sql_");
        r.debug = logFile(r.logs, "debug_");
        return r;
    }

    private static String logFile(Path logs, String prefix) throws Exception {
        File[] files = logs.toFile().listFiles((d, n) -> n.startsWith(prefix));
        // Gives "" when the logs directory or a matching file is absent, so tests can check
        // contents with contains and lacks without null checks.
        return files == null || files.length == 0 ? "" : read(files[0].toPath());
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path p) throws Exception {
        if (Files.exists(p)) {
            try (java.util.stream.Stream<Path> s = Files.walk(p)) {
                // Reverse order visits children before their parent directory, so each directory
                // is already empty when it is deleted.
                s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
