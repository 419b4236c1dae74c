/*
 * Works out the version, commit and release date once and caches them in static fields. Each
 * public getter first calls the synchronized resolve, which returns at once after the first call
 * has set cachedVersion. Build info fills what it can, git fills any gaps, and fixed defaults
 * cover whatever is left. banner joins all three values into one line, so the first banner call
 * triggers resolution.
 */
package com.aliyun.polardb.migration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Resolves the runtime tool version string.
 *
 * <p>Order of precedence:
 * <ol>
 *   <li>{@code build-info.properties} bundled at build time.</li>
 *   <li>{@code git} invoked at runtime.</li>
 *   <li>{@code Implementation-Version} from the package manifest (fallback).</li>
 *   <li>The string {@code "unknown"}.</li>
 * </ol>
 *
 * <p>When resolved via git, the version is the manifest version joined with the
 * output of {@code git describe --tags --always --dirty} by a single {@code +}.
 */
public final class Version {

    private static final String UNKNOWN = "unknown";

    /**
     * A non-null cachedVersion marks resolution as done; after resolve finishes, all three fields
     * are non-null.
     */
    private static String cachedVersion;
    private static String cachedCommit;
    private static String cachedReleaseDate;

    private Version() {
    }

    private static synchronized void resolve() {
        if (cachedVersion != null) {
            return;
        }

        // 1. Try build-info.properties
        Properties props = loadBuildInfo();
        // trimOrNull turns blank values into null, so an entry like "version=" with nothing after
        // it still falls through to git.
        if (props != null) {
            cachedVersion = trimOrNull(props.getProperty("version"));
            cachedCommit = trimOrNull(props.getProperty("commit"));
            cachedReleaseDate = trimOrNull(props.getProperty("release.date"));
        }

        // 2. If any field is still missing, fall through to runtime git.
        if (cachedVersion == null || cachedCommit == null || cachedReleaseDate == null) {
            // All three git commands run when any one field is missing, and results for fields
            // that are already set are discarded.
            String gitDescribe = git("describe", "--tags", "--always", "--dirty");
            String gitCommit = git("rev-parse", "--short", "HEAD");
            String gitDate = git("log", "-1", "--format=%cd", "--date=format:%Y-%m-%d");
            if (cachedVersion == null && gitDescribe != null) {
                // For example, manifest version "1.2.0" and describe output "v1.2.0-3-gabc" give
                // "1.2.0+v1.2.0-3-gabc"; with no manifest version this becomes
                // "unknown+v1.2.0-3-gabc".
                cachedVersion = manifestVersion() + "+" + gitDescribe;
            }
            if (cachedCommit == null) {
                cachedCommit = gitCommit;
            }
            if (cachedReleaseDate == null) {
                cachedReleaseDate = gitDate;
            }
        }

        // manifestVersion never returns null, so this guarantees a value and stops later calls
        // from resolving again.
        if (cachedVersion == null) {
            cachedVersion = manifestVersion();
        }
        if (cachedCommit == null) {
            cachedCommit = UNKNOWN;
        }
        if (cachedReleaseDate == null) {
            cachedReleaseDate = UNKNOWN;
        }
    }

    private static Properties loadBuildInfo() {
        // The leading slash looks the resource up from the classpath root; a missing resource or
        // any load error yields null, which means no build info.
        try (InputStream in = Version.class.getResourceAsStream("/build-info.properties")) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns stdout trimmed on success, {@code null} on any failure. */
    private static String git(String... args) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add("git");
            for (String arg : args) {
                cmd.add(arg);
            }
            Process proc = new ProcessBuilder(cmd)
                    .redirectErrorStream(false)
                    .start();
            String out;
            try (InputStream stream = proc.getInputStream()) {
                // Standard output is read to the end before waitFor, so a long output cannot fill
                // the pipe and stall the child process; bytes are decoded with the platform
                // default charset.
                out = new String(readAll(stream)).trim();
            }
            int code = proc.waitFor();
            // A nonzero exit, such as when running outside a repository, or blank output gives
            // null; if git cannot start at all, the exception is caught and also gives null.
            if (code != 0 || out.isEmpty()) {
                return null;
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toByteArray();
    }

    private static String manifestVersion() {
        String implVersion = Version.class.getPackage().getImplementationVersion();
        return implVersion != null ? implVersion : UNKNOWN;
    }

    private static String trimOrNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    public static String version() {
        resolve();
        return cachedVersion;
    }

    public static String commit() {
        resolve();
        return cachedCommit;
    }

    public static String releaseDate() {
        resolve();
        return cachedReleaseDate;
    }

    /**
     * The full version banner line.
     */
    public static String banner() {
        return "polardb-schema-migration version: v" + version()
                + " (commit " + commit() + ", release date " + releaseDate() + ")";
    }
}
