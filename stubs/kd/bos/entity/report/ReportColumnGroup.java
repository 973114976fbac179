/* Stand-in for the platform: a group of report list columns. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    private String textAlign;

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
