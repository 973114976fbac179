/*
 * Provides the rows of a report query plugin's DataSet, read forward in order, as one sheet. Each
 * row becomes a DynamicObject with the value of every report column's field; the column fseq gets
 * the running row number from 1. The row count is not known ahead.
 */
package kd.bos.report.export;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;

public class ExportDataFromDataSet implements ExportDataProvider {

    private final List<ReportColumn> reportColumnList;

    private final int maxExportSize = ExportDataProvider.getMaxExportSize();

    private DataSet dataSet;

    private String sheetName;

    /** Rows of the current sheet, the last fseq given. */
    private int seq;

    /** Rows handed out in all, counted against the cap. */
    private int exportCount;

    public ExportDataFromDataSet(DataSet dataSet, String sheetName, MainEntityType entityType, List<ReportColumn> reportColumnList, String pageId, String ctrlId, ReportList reportList) {
        this.reportColumnList = reportColumnList;
        setSheet(dataSet, sheetName);
    }

    protected void setSheet(DataSet dataSet, String sheetName) {
        this.dataSet = dataSet;
        this.sheetName = sheetName;
        this.seq = 0;
    }

    static boolean hasRows(DataSet dataSet) {
        return dataSet != null && dataSet.hasNext();
    }

    /** Whether the source still holds rows. */
    protected boolean hasRowsLeft() {
        return hasRows(dataSet);
    }

    @Override
    public DynamicObjectCollection getRowData(int start, int size) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        while (rows.size() < size && exportCount < maxExportSize && hasRows(dataSet)) {
            Row row = dataSet.next();
            DynamicObject rowData = new DynamicObject();
            seq++;
            for (ReportColumn column : reportColumnList) {
                String fieldKey = column.getFieldKey();
                rowData.set(fieldKey, "fseq".equals(fieldKey) ? seq : row.get(fieldKey));
            }
            rows.add(rowData);
            exportCount++;
        }
        return rows;
    }

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public boolean isLast(int startIndex) {
        return exportCount >= maxExportSize || !hasRowsLeft();
    }

    @Override
    public boolean isExceededExportLimit() {
        return exportCount >= maxExportSize && hasRowsLeft();
    }

    @Override
    public boolean isWriteFileByRedis() {
        return false;
    }

    @Override
    public boolean moveToNextSheet() {
        return false;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }
}
