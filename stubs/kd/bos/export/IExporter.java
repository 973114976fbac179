/* Stand-in for the platform: writes report rows into an Excel workbook. */
package kd.bos.export;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.RowCellStyle;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface IExporter<T> {

    void setWb(SXSSFWorkbook wb);

    void setMap(Map<String, Boolean> map);

    void setSearchCondition(String searchCondition);

    void setCaption(String caption);

    void setSize(int size);

    void setSheetName(String sheetName);

    void setMergeColumnRules(List<MergeColumnRule> mergeColumnRules);

    void setLoopTimes(int loopTimes);

    void setReportList(ReportList reportList);

    void export(List<T> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider, List<RowCellStyle> rowCellStyles);

    void export(List<T> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider);

    void endExport();
}
