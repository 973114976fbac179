/* Stand-in for the platform: the model of a report list, holding the queried rows. */
package kd.bos.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;

public abstract class AbstractReportListModel {

    private final List<DynamicObject> rows;

    private final String ctrlId;

    private IReportView view;

    private ReportTaskResult reportTaskResult;

    public AbstractReportListModel(List<DynamicObject> rows, String ctrlId) {
        this.rows = rows;
        this.ctrlId = ctrlId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObjectCollection getRowData(int start, int size) {
        return new DynamicObjectCollection(rows.subList(start, Math.min(start + size, rows.size())));
    }

    public String getPageId() {
        return view.getPageId();
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public IReportView getView() {
        return view;
    }

    public void setView(IReportView view) {
        this.view = view;
    }

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }

    public ReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public void preProcessExportData(List<AbstractReportColumn> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
    }
}
