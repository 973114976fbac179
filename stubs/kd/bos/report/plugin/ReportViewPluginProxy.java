/* Stand-in for the platform: calls a report's view plugins; a report's plugin overrides what it needs. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.RowCellStyle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.report.events.ReportExportInitializeEvent;

public class ReportViewPluginProxy extends FormViewPluginProxy {

    public void setExcelName(List<String> list) {
    }

    public void fireExportInitialize(ReportExportInitializeEvent event) {
    }

    public void fireResetColumns(List<AbstractReportColumn> columns) {
    }

    public void setRowStyles(List<RowCellStyle> rowCellStyles) {
    }
}
