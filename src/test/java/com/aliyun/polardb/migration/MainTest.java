/*
 * Checks that Main.run refuses bad command lines with exit code 2 and a message on standard error,
 * which each call captures by swapping System.err for a buffer for just that call.
 */
package com.aliyun.polardb.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start class refuses a bad command line before it reads a config or connects. */
public class MainTest {

    private static String refused(String... args) {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on so that everything Main prints is in the buffer before err.toString()
        // reads it.
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(2, Main.run(args));
        } finally {
            // This is restored in finally, so a failing assertion does not leave later tests
            // writing into this buffer.
            System.setErr(old);
        }
        return err.toString();
    }

    @Test
    public void badCommandLinesPrintUsageAndExitNonZero() {
        assertTrue(refused("--create-roles").contains("Missing --config=PATH"));
        assertTrue(refused("--config=x.yml").contains("No step switch given"));
        String unknown = refused("--config=x.yml", "--create-role");
        assertTrue(unknown.contains("Unknown option: --create-role"));
        assertTrue(unknown.contains("Usage: java -jar polardb-schema-migration.jar"));
    }
}
