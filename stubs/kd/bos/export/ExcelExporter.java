/*
 * Stand-in for the platform: the report list's Excel exporter. On the sheet named by
 * setSheetName it writes a header row of the visible leaf columns' captions on the first page
 * (loopTimes 0), then one row per data row, value by field key. Merge rules, styles and the
 * caption are kept, not drawn.
 */
package kd.bos.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.RowCellStyle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExporter implements IExporter<AbstractReportColumn> {

    private SXSSFWorkbook wb;

    private Map<String, Boolean> map;

    private String searchCondition;

    private String caption;

    private int size;

    private String sheetName;

    private List<MergeColumnRule> mergeColumnRules;

    private int loopTimes;

    private ReportList reportList;

    private int rowIndex;

    @Override
    public void setWb(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    @Override
    public void setMap(Map<String, Boolean> map) {
        this.map = map;
    }

    @Override
    public void setSearchCondition(String searchCondition) {
        this.searchCondition = searchCondition;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void setMergeColumnRules(List<MergeColumnRule> mergeColumnRules) {
        this.mergeColumnRules = mergeColumnRules;
    }

    @Override
    public void setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
    }

    @Override
    public void setReportList(ReportList reportList) {
        this.reportList = reportList;
    }

    @Override
    public void export(List<AbstractReportColumn> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider, List<RowCellStyle> rowCellStyles) {
        List<ReportColumn> leaves = new ArrayList<>();
        addVisibleLeaves(columns, leaves);
        if (leaves.isEmpty()) {
            throw new KDException(BosErrorCode.reportHeadEmpty);
        }
        Sheet sheet = wb.getSheet(sheetName);
        if (loopTimes == 0) {
            rowIndex = 0;
            Row header = sheet.createRow(rowIndex++);
            for (int i = 0; i < leaves.size(); i++) {
                setCellValue(header.createCell(i), leaves.get(i).getCaption().getLocaleValue());
            }
        }
        for (DynamicObject rowData : data) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < leaves.size(); i++) {
                setCellValue(row.createCell(i), rowData.get(leaves.get(i).getFieldKey()));
            }
        }
    }

    @Override
    public void export(List<AbstractReportColumn> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        export(columns, data, numberFormatProvider, new ArrayList<>());
    }

    @Override
    public void endExport() {
    }

    private void addVisibleLeaves(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
        for (AbstractReportColumn column : columns) {
            if (Boolean.TRUE.equals(map.get(column.getFieldKey()))) {
                continue;
            }
            if (column instanceof ReportColumnGroup) {
                addVisibleLeaves(((ReportColumnGroup) column).getChildren(), leaves);
            } else if (column instanceof ReportColumn) {
                leaves.add((ReportColumn) column);
            }
        }
    }

    private void setCellValue(Cell cell, Object value) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value != null) {
            String text = value.toString();
            if (text.length() > SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
                throw new KDException(BosErrorCode.paramError, "cell text too long");
            }
            cell.setCellValue(text);
        }
    }
}
