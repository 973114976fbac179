/* Stand-in for the platform: a plugin's rule for merging cells of columns in the Excel export. */
package kd.bos.report.events;

import java.util.List;

public class MergeColumnRule {

    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> mergeColumns) {
        this.mergeColumns = mergeColumns;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }
}
