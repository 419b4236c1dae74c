package com.aliyun.polardb.migration;

/**
 * A console-based progress printer that provides real-time progress updates during migration.
 * Displays a rolling status line with counters for processed, success, failed, and skipped items.
 *
 * <p>Usage pattern:
 * <pre>
 *     ProgressPrinter.start("Exporting tables (structure only)");
 *     for (Table table : tables) {
 *         // ... do work ...
 *         ProgressPrinter.tick();
 *         ProgressPrinter.success();
 *     }
 *     ProgressPrinter.finish();
 * </pre>
 */
public final class ProgressPrinter {

    /**
     * Throwing here also blocks instantiation through reflection; all state below is static and
     * shared by the whole process.
     */
    private ProgressPrinter() {
        throw new UnsupportedOperationException("Utility class");
    }

    private static String currentStepName = "";
    private static int lastPrintLength = 0;
    private static int globalCount = 0;
    private static int successCount = 0;
    private static int failedCount = 0;
    private static int skippedCount = 0;
    private static boolean active = false;

    /**
     * Start a new progress step with a given name.
     */
    public static void start(String stepName) {
        // Counters restart from zero for every step; calling start again without finish begins the
        // new step on the same console line, padded over the old one.
        currentStepName = stepName;
        globalCount = 0;
        successCount = 0;
        failedCount = 0;
        skippedCount = 0;
        if (!active) {
            lastPrintLength = 0;
        }
        active = true;
        printProgress(stepName + ": starting...");
    }

    /**
     * Increment the global processed count by one and print progress.
     */
    public static void tick() {
        // Calls outside a start/finish pair are ignored, so counting code can run while no step is
        // shown.
        if (!active) {
            return;
        }
        // Only processed items are counted here; outcomes are counted by success, failed and
        // skipped, so each item normally gets one tick plus one outcome call.
        globalCount++;
        printCurrentProgress();
    }

    /**
     * Increment the global processed count by one and print progress with a known total.
     */
    public static void tick(int total) {
        if (!active) {
            return;
        }
        globalCount++;
        // The total is only shown in this one line and not stored, so the next plain tick or
        // outcome call prints without it.
        String msg = currentStepName + ": " + globalCount + "/" + total
                + " processed, " + successCount + " ok, " + failedCount
                + " failed, " + skippedCount + " skipped";
        printProgress(msg);
    }

    /**
     * Record a successful item and print progress.
     */
    public static void success() {
        if (!active) {
            return;
        }
        successCount++;
        printCurrentProgress();
    }

    /**
     * Record a failed item and print progress.
     */
    public static void failed() {
        if (!active) {
            return;
        }
        failedCount++;
        printCurrentProgress();
    }

    /**
     * Record a skipped item and print progress.
     */
    public static void skipped() {
        if (!active) {
            return;
        }
        skippedCount++;
        printCurrentProgress();
    }

    /**
     * Finish the current step, print the final counters and end the line.
     * Call this after processing all items.
     */
    public static void finish() {
        if (!active) {
            return;
        }
        String msg = currentStepName + ": " + globalCount + " processed, "
                + successCount + " ok, " + failedCount + " failed, " + skippedCount + " skipped";
        printProgress(msg);
        // Updates use a carriage return and never end the line, so without this the next output
        // would be appended to the status line.
        System.out.println(); // newline to end the current line
        lastPrintLength = 0;
        active = false;
    }

    private static void printCurrentProgress() {
        String msg = currentStepName + ": " + globalCount + " processed, "
                + successCount + " ok, " + failedCount + " failed, " + skippedCount + " skipped";
        printProgress(msg);
    }

    private static void printProgress(String message) {
        StringBuilder output = new StringBuilder();
        // The carriage return moves the cursor to the line start so each update overwrites the
        // previous one in place.
        output.append('\r');
        output.append(message);

        // pad with spaces to overwrite leftovers of a longer previous line
        int padding = lastPrintLength - message.length();
        // Example: a 40-character previous message followed by a 35-character one adds 5 spaces; a
        // zero or negative difference adds none.
        if (padding > 0) {
            for (int i = 0; i < padding; i++) {
                output.append(' ');
            }
        }

        System.out.print(output);
        System.out.flush();
        // Only the message length is stored, not the carriage return or padding, since only the
        // message stays visible.
        lastPrintLength = message.length();
    }
}
