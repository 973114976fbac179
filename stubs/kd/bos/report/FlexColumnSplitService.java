/* Stand-in for the platform: splits flexible-field columns into their child columns (no flexible fields here). */
package kd.bos.report;

import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;

public class FlexColumnSplitService {

    private String callParam;

    public boolean isSpiltByValues() {
        return false;
    }

    public String getCallParam() {
        return callParam;
    }

    public void setCallParam(String callParam) {
        this.callParam = callParam;
    }

    public void splitFlextColumn(List<AbstractReportColumn> columns, List<GridConfigurationRow> configRows) {
    }
}
