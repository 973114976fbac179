/* Stand-in for the platform: reads a report list's columns, configuration and batch info. */
package kd.bos.report.proxy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;

import org.apache.commons.lang3.SerializationUtils;

public class ReportListProxy {

    private final ReportList reportList;

    public ReportListProxy(ReportList reportList) {
        this.reportList = reportList;
    }

    public ReportBatchQueryInfo getByBatchInfo() {
        return reportList.getByBatchInfo();
    }

    /** A deep copy of the list's columns, which the export may change. */
    public List<AbstractReportColumn> getColumnList(AbstractReportListModel model) {
        return SerializationUtils.clone(new ArrayList<>(reportList.getColumns()));
    }

    /** The leaf columns, groups flattened. */
    public List<ReportColumn> getReportColumnList(List<AbstractReportColumn> columns, boolean flat) {
        List<ReportColumn> result = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                result.addAll(getReportColumnList(((ReportColumnGroup) column).getChildren(), flat));
            } else if (column instanceof ReportColumn) {
                result.add((ReportColumn) column);
            }
        }
        return result;
    }

    public List<GridConfigurationRow> getUserGridConfigRows() {
        return reportList.getGridConfigRows();
    }

    public FormatObject getFormat() {
        return new FormatObject();
    }
}
