/*
 * Parses the command line into a config path and a set of step switches, loads GlobalConfig, sets
 * the logging system properties and hands SchemaMigration.worker one boolean per switch. Exit
 * codes separate command-line and config problems (2) from a run that stopped (1). The config must
 * load before the properties are set, because the log directory comes from it.
 */
package com.aliyun.polardb.migration;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Start class: java -jar polardb-schema-migration.jar --config=PATH step switches... It sets the
 * log file locations before SchemaMigration (and with it log4j) is first touched.
 */
public final class Main {

    /** The step switches in the order of worker's parameters. */
    static final List<String> STEPS = Arrays.asList(
            "--create-polar-builtin-objects", "--create-roles", "--create-users",
            "--grant-system-privileges", "--grant-object-privileges", "--grant-roles",
            "--set-default-roles", "--create-profiles", "--grant-schema-usage", "--change-db-owner",
            "--change-object-owner", "--migrate-objects", "--migrate-data", "--rename-schemas",
            "--disable-migrate-user", "--migrate-contexts", "--migrate-mview-indexes",
            "--remove-index-suffix");

    private static final String USAGE = "Usage: java -jar polardb-schema-migration.jar --config=PATH STEP...\n"
            + "Steps, run in this order whatever the order given:\n"
            + "  --create-polar-builtin-objects --create-roles --create-users --grant-system-privileges\n"
            + "  --migrate-objects --grant-object-privileges --grant-roles --set-default-roles\n"
            + "  --create-profiles --migrate-data --rename-schemas --grant-schema-usage --change-db-owner\n"
            + "  --change-object-owner --disable-migrate-user --migrate-contexts --migrate-mview-indexes\n"
            + "  --remove-index-suffix";

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Returns the process exit code: 0 done, 1 a step failed, 2 a bad command line or config. */
    static int run(String[] args) {
        String config = null;
        // on[i] mirrors STEPS.get(i), so repeating a switch just sets the same slot again, and the
        // order given on the command line does not change the order passed to worker.
        boolean[] on = new boolean[STEPS.size()];
        boolean anyStep = false;
        for (String arg : args) {
            // Several --config= arguments are allowed and the last one wins; any unknown argument
            // stops parsing at once with exit code 2, before the config path is checked.
            if (arg.startsWith("--config=")) {
                config = arg.substring("--config=".length());
            } else if (STEPS.contains(arg)) {
                on[STEPS.indexOf(arg)] = true;
                anyStep = true;
            } else {
                return usage("Unknown option: " + arg);
            }
        }
        if (config == null || config.isEmpty()) {
            return usage("Missing --config=PATH");
        }
        if (!anyStep) {
            return usage("No step switch given");
        }
        try {
            GlobalConfig.load(config);
        } catch (Exception e) {
            System.err.println("Cannot read config file " + config + ": " + e);
            return 2;
        }
        // With the default LOG_DIR "." the path becomes ./logs; the stamp is fixed once per run in
        // the yyyyMMdd_HHmmss pattern.
        System.setProperty("logFilePath", GlobalConfig.LOG_DIR + "/logs");
        System.setProperty("logTimestamp", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        System.out.println(Version.banner());
        try {
            // Argument i is on[i], so worker's parameter order must match STEPS; any exception out
            // of worker becomes exit code 1 with its text on stderr.
            SchemaMigration.worker(on[0], on[1], on[2], on[3], on[4], on[5], on[6], on[7], on[8], on[9],
                    on[10], on[11], on[12], on[13], on[14], on[15], on[16], on[17]);
            return 0;
        } catch (Exception e) {
            System.err.println("Migration stopped: " + e);
            return 1;
        }
    }

    private static int usage(String problem) {
        System.err.println(problem);
        System.err.println(USAGE);
        return 2;
    }
}
