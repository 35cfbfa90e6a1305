/*
 * Mutable counters for a print job's progress, held as public fields with no logic.
 */
package printer.sdk.core.model;

/**
 * 打印任务进度。
 */
public class PrintProgress {
    public int countdown;
    public boolean started;
    public int completed;
    public int line;
    public int remainingLines;
    public int column;
}
