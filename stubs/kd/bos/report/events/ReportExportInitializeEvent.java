/* Stand-in for the platform: the event a report plugin receives when an export starts. */
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.List;

public class ReportExportInitializeEvent {

    private final List<MergeColumnRule> mergeColumnRules = new ArrayList<>();

    private final int exportPageSize = 10000;

    public List<MergeColumnRule> getMergeColumnRules() {
        return mergeColumnRules;
    }

    public int getExportPageSize() {
        return exportPageSize;
    }
}
